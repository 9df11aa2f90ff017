package com.ewon.ewonitf;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Ewon Java runtime's IO server base class. The host ({@link EventHandlerThread})
 * drives the registered server through the callbacks; posted values and qualities are printed.
 */
public abstract class IOServer {
    private static IOServer registered;
    /** The parameters the host was given, replaced by the host on each config event. */
    Map<String, String> config = new HashMap<>();
    private String serverName;

    public void setServerName(String name) { serverName = name; }
    public void setTagHelper(String helper) { }
    public void setJavaReplyTimeout(int timeoutMs) { }

    /** The value the host was given for key, else defaultValue. */
    public String getConfigParam(String key, String defaultValue) {
        return config.getOrDefault(key, defaultValue);
    }

    public void onRegister() throws Exception { }

    public void onPutIo(IOTag tag, IOValue value) throws Exception {
        System.out.println(tag.describe() + " write of " + value + " not applied");
    }

    public void postIoChange(IOTag tag) {
        Object value = tag.getDefaultDataType() == 6 ? tag.getValueString() : (Object) tag.getValueFloat32();
        System.out.println(tag.describe() + " value=" + value);
    }

    public void postQuality(IOTag tag) {
        System.out.println(tag.describe() + " quality=" + tag.getQuality());
    }

    /** Makes this the server the host drives, then calls onRegister(). */
    public void registerServer() throws Exception {
        synchronized (IOServer.class) {
            registered = this;
            IOServer.class.notifyAll();
        }
        System.out.println("host: server " + serverName + " registered");
        onRegister();
    }

    static synchronized IOServer awaitRegistered() throws InterruptedException {
        while (registered == null) IOServer.class.wait();
        return registered;
    }

    public abstract void onPassConfig(boolean applyConfig, boolean checkConfig) throws Exception;
    public abstract IOTag onGetIoInfo(String topicName, String ioName);
    public abstract void onAdviseIo(IOTag tag) throws Exception;
    public abstract void onUnadviseIo(IOTag tag) throws Exception;
    public abstract void onStop() throws Exception;
}
