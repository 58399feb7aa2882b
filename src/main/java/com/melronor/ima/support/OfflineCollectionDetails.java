package com.melronor.ima.support;

/**
 * Pairs an HCE id with a Collection. The Collection is stored by reference, not copied.
 */
public class OfflineCollectionDetails {

	
	    String hceid;
	    Collection collection;
	    
		public OfflineCollectionDetails() {
		}

		/**
		 * @return the hceid
		 */
		public String getHceid() {
			return hceid;
		}

		/**
		 * @param hceid the hceid to set
		 */
		public void setHceid(String hceid) {
			this.hceid = hceid;
		}

		/**
		 * @return the collection
		 */
		public Collection getCollection() {
			return collection;
		}

		/**
		 * @param collection the collection to set
		 */
		public void setCollection(Collection collection) {
			this.collection = collection;
		}

		public OfflineCollectionDetails(String hceid, Collection collection) {
			super();
			this.hceid = hceid;
			this.collection = collection;
		}
	

	

}
