/*
 * Holds one bag colour as strings. Its code is what the scanner matches against a bag's first
 * digit, and the row's place in the colorlist order decides its bin.
 */
package com.melronor.ima.pojo;

/**
 * A bag colour of GET_API_BAGLIST and of the colorlist table; file_path is the local copy of its image.
 */
public class ColorList {

    private String id;
    /**
     * Compared case-insensitively with BagList color; only the first five rows map to bins.
     */
    private String code;
    private String color;
    private String hex;
    private String image;
    private String file_path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }
}
