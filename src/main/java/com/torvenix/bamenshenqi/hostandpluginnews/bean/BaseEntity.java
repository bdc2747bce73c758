/*
 * An immutable pair of an int status and a content value of any type, both fixed at construction.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

public class BaseEntity<T> {
    private final int status;
    private final T content;

    public BaseEntity(int status, T content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public T getContent() {
        return content;
    }
}
