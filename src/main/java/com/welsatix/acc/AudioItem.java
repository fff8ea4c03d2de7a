package com.welsatix.acc;

/**
 * A playlist track: its name, the path or URL of its audio, its description and its type.
 */
public class AudioItem {
    public final String name;
    public final String path;
    public final String description;
    public final String type;

    /**
     * The fields are set once. The player uses path as the cache key.
     */
    public AudioItem(String name, String path, String description, String type) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
