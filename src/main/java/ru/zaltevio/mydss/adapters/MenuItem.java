package ru.zaltevio.mydss.adapters;

import ru.zaltevio.mydss.utils.MyEnums;

/**
 * Row of the drawer menu (title and icon) or of the protection choice (title and type).
 */
public class MenuItem {
    private String title;
    private int resource;
    private MyEnums.KeyProtectionType type;

    public MenuItem(String title, int resource) {
        this.title = title;
        this.resource = resource;
    }

    public MenuItem(String title, MyEnums.KeyProtectionType type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getResource() {
        return resource;
    }

    public MyEnums.KeyProtectionType getType() {
        return type;
    }
}
