package com.zenvemex.iyc.model.gson;

/**
 * A language the application offers: key is the label shown, value the locale code.
 */
public class GsonLanguage {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Equal when key and value match, so indexOf finds a language by its content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GsonLanguage))
            return false;
        GsonLanguage other = (GsonLanguage) o;
        return (key == null ? other.key == null : key.equals(other.key))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return 31 * (key == null ? 0 : key.hashCode()) + (value == null ? 0 : value.hashCode());
    }
}
