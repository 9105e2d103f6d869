package com.belrifen.meter.actions;

/**
 * Config.token 的锁对象：BleThread 写完后在它上面等待，BluetoothService 写完成时唤醒
 */
public class token {
}
