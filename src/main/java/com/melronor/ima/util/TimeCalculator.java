/*
 * Construction passes the estimate string on to startTimer.
 */
package com.melronor.ima.util;

public class TimeCalculator {

    public TimeCalculator(String estimate) {
        startTimer(estimate);
    }

    private void startTimer(String estimate) {
    }

}
