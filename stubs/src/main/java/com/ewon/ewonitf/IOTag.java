package com.ewon.ewonitf;

/** Stand-in for the Ewon Java runtime's tag: a topic, an IO name, a type, a value and a quality. */
public class IOTag {
    private final String topicName;
    private final String ioName;
    private final int dataType;
    private volatile float valueFloat32;
    private volatile String valueString = "";
    private volatile int quality;

    /** Data type 6 is a string tag, any other a float tag. */
    public IOTag(String topicName, String ioName, int dataType, boolean isRW) {
        this.topicName = topicName;
        this.ioName = ioName;
        this.dataType = dataType;
    }

    public String getTopicName() { return topicName; }
    public String getIoName() { return ioName; }
    public int getDefaultDataType() { return dataType; }
    public float getValueFloat32() { return valueFloat32; }
    public void setValueFloat32(float value) { valueFloat32 = value; }
    public String getValueString() { return valueString; }
    public void setValueString(String value) { valueString = value; }
    public int getQuality() { return quality; }
    public void setQuality(int newQuality) { quality = newQuality; }

    String describe() { return topicName + " " + ioName; }
}
