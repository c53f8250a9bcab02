package com.mirovio.ctmanager.model.po;

/** A resource as WFS lists it: its id and name. */
public class ResourceListRespItem {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
