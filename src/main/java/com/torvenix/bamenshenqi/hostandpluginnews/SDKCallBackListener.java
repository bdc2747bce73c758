/*
 * A callback with one method that hands a single value of type T to the receiver.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

public interface SDKCallBackListener<T> {
    void onSccueess(T t);
}
