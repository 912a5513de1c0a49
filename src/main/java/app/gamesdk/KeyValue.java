/*
 * Holds one string key and one string value. The two-argument constructor goes through the
 * setters; the no-argument one leaves both null.
 */
package app.gamesdk;

/**
 * 键值对数据类
 */
public class KeyValue
{
    private String key;
    private String value;

    public KeyValue()
    {

    }

    public KeyValue(String key, String value)
    {
        setKey(key);
        setValue(value);
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
