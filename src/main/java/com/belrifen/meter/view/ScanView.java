/*
 * Empty class that holds no state and draws nothing.
 */
package com.belrifen.meter.view;

public class ScanView {

}
