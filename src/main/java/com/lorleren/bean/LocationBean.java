/*
 * Nested public lists: a list of Prov, each with p and a list of City, each with n and a list of
 * Area holding s.
 */
package com.lorleren.bean;

import java.util.List;

public class LocationBean {
    public List<Prov> citylist;

    public static class Prov {
        public String p;
        public List<City> c;
    }

    public static class City {
        public String n;
        public List<Area> a;

        public static class Area {
            public String s;
        }
    }
}
