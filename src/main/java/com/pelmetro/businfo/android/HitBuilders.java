/*
 * Plain mutable holders for an event's category, action and label. Each setter stores its value
 * and returns the same object so calls can be chained, and build returns that object unchanged.
 * ScreenViewBuilder inherits these fields and adds nothing.
 */
package com.pelmetro.businfo.android;

public class HitBuilders {
    public static class EventWrapper {}

    public static class EventBuilder {
        public String category;
        public String action;
        public String label;
        public EventBuilder build() { return this; }
        public EventBuilder() {}
        public EventBuilder(String category, String action)
        {
            this();
            this.category = category;
            this.action = action;
        }
        public EventBuilder setLabel(String label)
        {
            this.label = label;
            return this;
        }
        public EventBuilder setCategory(String category)
        {
            this.category = category;
            return this;
        }
        public EventBuilder setAction(String action)
        {
            this.action = action;
            return this;
        }
    };
    
    public static class ScreenViewBuilder extends EventBuilder {
    };
}
