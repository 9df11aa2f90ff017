package com.obraren.sc.io.enip;

import com.ewon.ewonitf.IOServer;
import com.ewon.ewonitf.IOTag;
import com.ewon.ewonitf.IOValue;
import com.hms_networks.americas.sc.extensions.logging.Logger;
import com.obraren.sc.io.enip.packets.device.EnipPacketDeviceLiquilineAssembly100Response;
import com.obraren.sc.io.enip.packets.device.EnipPacketDeviceProlineAssembly100Response;
import com.obraren.sc.io.enip.packets.services.EnipServiceGetAttributeSingle;
import com.obraren.sc.io.enip.utils.EnipTagAddress;
import com.obraren.sc.io.enip.utils.EnipTagMap;
import com.obraren.sc.io.enip.utils.EnipThreadList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jregex.Matcher;
import jregex.Pattern;

/**
 * EtherNet/IP Objects I/O Server.
 */
public class EnipIoServer extends IOServer {

    // EtherNet/IP Constants

    /**
     * The name to use for this IO Server.
     */
    private static final String IO_SERVER_NAME = "ENIP";

    /**
     * The LL topic name.
     */
    private static final String IO_SERVER_LL_TOPIC_NAME = "LL";

    /**
     * The FM topic name.
     */
    private static final String IO_SERVER_FM_TOPIC_NAME = "FM";

    /**
     * The JSON helper for tags configuration in Applicom.
     */
    private static final String IO_SERVER_TAG_HELPER = "{\"topic\":{ " +
            "\"" + IO_SERVER_LL_TOPIC_NAME + "\":{}," +
            "\"" + IO_SERVER_FM_TOPIC_NAME + "\":{}" +
            "}}";

    /**
     * The LiquiLine request-response thread name.
     */
    private static final String IO_SERVER_LL_THREAD_NAME = "ll-poll";

    /**
     * The Flow Meter request-response thread name.
     */
    private static final String IO_SERVER_FM_THREAD_NAME = "fm-poll";

    /**
     * The EtherNet/IP Class to use for Get Attribute Single requests for the LiquiLine device.
     */
    private static final byte IO_SERVER_LL_GET_ATTR_SINGLE_CLASS = 0x04;

    /**
     * The EtherNet/IP Instance to use for Get Attribute Single requests for the LiquiLine device.
     */
    private static final byte IO_SERVER_LL_GET_ATTR_SINGLE_INSTANCE = 0x64;

    /**
     * The EtherNet/IP Attribute to use for Get Attribute Single requests for the LiquiLine device.
     */
    private static final byte IO_SERVER_LL_GET_ATTR_SINGLE_ATTRIBUTE = 0x03;

    /**
     * The EtherNet/IP Class to use for Get Attribute Single requests for the Flow Meter device.
     */
    private static final byte IO_SERVER_FM_GET_ATTR_SINGLE_CLASS = 0x04;

    /**
     * The EtherNet/IP Instance to use for Get Attribute Single requests for the Flow Meter device.
     */
    private static final byte IO_SERVER_FM_GET_ATTR_SINGLE_INSTANCE = 0x64;

    /**
     * The EtherNet/IP Attribute to use for Get Attribute Single requests for the Flow Meter device.
     */
    private static final byte IO_SERVER_FM_GET_ATTR_SINGLE_ATTRIBUTE = 0x03;

    /**
     * The configuration key to use for the target device LiquiLine poll rate in milliseconds.
     */
    private static final String CONFIG_KEY_LL_POLL_RATE_MS = "liquilinePollRateMs";

    /**
     * The configuration key to use for the target device Flow Meter poll rate in milliseconds.
     */
    private static final String CONFIG_KEY_FM_POLL_RATE_MS = "flowMeterPollRateMs";

    /**
     * The default device poll rate in milliseconds. Alternate values can be configured using the
     * configuration key in the IO Server parameter file.
     */
    private static final long DEFAULT_POLL_RATE_MS = 5000;

    /**
     * The LiquiLine diagnose code register.
     */
    private static final String LL_DIAGNOSE_CODE_REGISTER_REGEX = "^DiagnoseCode$";

    /**
     * The LiquiLine diagnose code string register.
     */
    private static final String LL_DIAGNOSE_CODE_STRING_REGISTER_REGEX = "^DiagnoseCodeString$";

    /**
     * The LiquiLine status signal register.
     */
    private static final String LL_STATUS_SIGNAL_REGISTER_REGEX = "^StatusSignal$";

    /**
     * The LiquiLine status signal string register.
     */
    private static final String LL_STATUS_SIGNAL_STRING_REGISTER_REGEX = "^StatusSignalString$";

    /**
     * The LiquiLine channel register.
     */
    private static final String LL_CHANNEL_REGISTER_REGEX = "^Channel$";

    /**
     * The Flow Meter diagnose code string register.
     */
    private static final String FM_ACTUAL_DIAGNOSTIC_STRING_REGISTER_REGEX =
            "^ActualDiagnosticString$";

    /**
     * The minimum memory in the device in bytes allowed before a data poll request will be
     * performed for each polling thread.
     */
    public static final int DATA_POLL_MIN_MEMORY_BYTES = 5000000;

    /**
     * The LiquiLine poll rate in milliseconds.
     */
    private long llPollRateMs = DEFAULT_POLL_RATE_MS;

    /**
     * The Flow Meter poll rate in milliseconds.
     */
    private long fmPollRateMs = DEFAULT_POLL_RATE_MS;

    /**
     * If the IO Server is stopped.
     */
    private boolean isStopped = false;

    /**
     * The running device LiquiLine polling threads.
     */
    private final EnipThreadList llPollThreads = new EnipThreadList();

    /**
     * The running device Flow Meter polling threads.
     */
    private final EnipThreadList fmPollThreads = new EnipThreadList();

    /**
     * The LiquiLine tag map.
     */
    private final EnipTagMap llTagMap = new EnipTagMap();

    /**
     * The Flow Meter tag map.
     */
    private final EnipTagMap fmTagMap = new EnipTagMap();

    /**
     * The list of advised tags.
     */
    private final List advisedTags = new ArrayList();

    /**
     * Creates a new instance of the IO Server for bridging EtherNet/IP.
     */
    public EnipIoServer() {
        super();

        // Set the server name
        setServerName(IO_SERVER_NAME);

        // Set the tag helper
        setTagHelper(IO_SERVER_TAG_HELPER);

    }

    /**
     * Reads the configured poll rates, validates them when checking the configuration and stores
     * them when applying the configuration.
     *
     * @param applyConfig if the configuration is to be applied.
     * @param checkConfig if the configuration is to be checked.
     * @throws Exception an exception reported to Applicom.
     */
    public void onPassConfig(boolean applyConfig, boolean checkConfig) throws Exception {

        // Get the configured poll rates in milliseconds
        long configLlPollRateMs =
                Long.parseLong(getConfigParam(CONFIG_KEY_LL_POLL_RATE_MS,
                        String.valueOf(DEFAULT_POLL_RATE_MS)));
        // Both rates are parsed before either mode is looked at. A non-numeric value makes
        // Long.parseLong throw NumberFormatException out of this method in check mode and in apply
        // mode alike.
        long configFmPollRateMs =
                Long.parseLong(getConfigParam(CONFIG_KEY_FM_POLL_RATE_MS,
                        String.valueOf(DEFAULT_POLL_RATE_MS)));

        // Check to see if the mode is config
        if (checkConfig) {
            // Check the configured poll rates to make sure they are valid
            if (configLlPollRateMs <= 0) {
                // Validation happens only in check mode; apply mode stores whatever was parsed. A
                // zero rate would make the loop poll without pause. A negative rate makes
                // Thread.sleep throw IllegalArgumentException, which the poll loop's
                // InterruptedException handler does not catch.
                throw new Exception(CONFIG_KEY_LL_POLL_RATE_MS + " must be "
                        + "greater than zero (0).");
            }
            if (configFmPollRateMs <= 0) {
                throw new Exception(CONFIG_KEY_FM_POLL_RATE_MS + " must be "
                        + "greater than zero (0).");
            }
        }

        // Check to see if the mode is active
        if (applyConfig) {
            // Set the configuration on the IO Server
            llPollRateMs = configLlPollRateMs;
            // Each poll thread reads this field on every sleep, so a new rate takes effect on a
            // running thread's next cycle without restarting it.
            Logger.LOG_INFO("Configuration update applied - LiquiLine Poll Rate (MS): " + llPollRateMs);
            fmPollRateMs = configFmPollRateMs;
            // Like the LiquiLine rate, the Flow Meter threads pick this value up at their next
            // sleep.
            Logger.LOG_INFO("Configuration update applied - Flow Meter Poll Rate (MS): " + fmPollRateMs);
        }
    }

    /**
     * This method is called when the server needs to expose the presence and/or extra info of a
     * specific tag.
     *
     * @param topicName The topic name passed to server through
     *                  {@code AppiProcessContainerEventIds.EVENT_VMAS_TOPIC_ADMIN_IO_INFO}. null
     *                  the the IO name is not a private name.
     * @param ioName    The name used by the platform to identify the tag.
     * @return An instance of the «IOTag» class if the tag is to be exposed and defined on the
     * server.
     * @see `IOTag#IOTag(String topicName, String IOName, int dataType, boolean isRW)`
     */
    public IOTag onGetIoInfo(final String topicName, final String ioName) {

        // Create a storage variable for the return data
        IOTag ioTag = null;

        // Parse the tag address value
        EnipTagAddress tagAddress = EnipTagAddress.getForIoName(ioName);

        // Create the determined data type to use for the tag (float)
        int determinedMilogicType = 1;

        // Determine the tag type
        if (getMatcherIfRegisterMatches(LL_DIAGNOSE_CODE_STRING_REGISTER_REGEX,
                tagAddress.getRegisterAddress()) != null ||
                getMatcherIfRegisterMatches(LL_STATUS_SIGNAL_STRING_REGISTER_REGEX,
                        tagAddress.getRegisterAddress()) != null ||
                getMatcherIfRegisterMatches(FM_ACTUAL_DIAGNOSTIC_STRING_REGISTER_REGEX,
                        tagAddress.getRegisterAddress()) != null) {
            // Set the specified data type to string for the specified register
            determinedMilogicType = 6;
        }

        // Check to see if a tag name is present
        if (ioName != null && ioName.length() != 0) {
            // Create a new instance of the IOTag class for the specified tag name
            ioTag = new IOTag(topicName, ioName, determinedMilogicType, true);
        }

        // Return the IO tag data
        return ioTag;
    }

    /**
     * Gets whether the IO Server has been notified that Applicom issued a server stop request.
     *
     * @return `true` if VMAS Io Server stopping process is underway.
     */
    public synchronized boolean isStopped() {
        // Return the server is stopped value
        return isStopped;
    }

    /**
     * Sets a flag that indicates the IO Server has been officially notified that Applicom issued a
     * server stop request.
     */
    public synchronized void setStopped() {
        // Set under the same lock that isStopped() takes. This lets the poll threads, which read
        // the flag in their loop condition, see the change.
        this.isStopped = true;
    }

    /**
     * Initializes default values for the tag data value and the tag quality.
     *
     * @param ioTag The IOTag item to set default values on.
     * @throws Exception If there is a communication error between the Applicom platform and the
     *                   Ewon platform.
     */
    public void setInitialDataForIoTag(IOTag ioTag) throws Exception {
        // Create a literal string for the value in the default state
        final String DEFAULT_VALUE_STRING = "";

        // Create a literal numeric value for the value in the default state
        final int DEFAULT_VALUE_NUMERIC = 0;

        // Check the IO Tag to see if it is a string
        if (ioTag.getDefaultDataType() == 6) {
            // Set the default value for the tag
            ioTag.setValueString(DEFAULT_VALUE_STRING);
        } else {
            // Set the default value for the tag
            ioTag.setValueFloat32(DEFAULT_VALUE_NUMERIC);
        }

        // Set the quality for the tag to the initial state, BAD
        ioTag.setQuality(0);

        // Post the initial state of the tag
        postIoChange(ioTag);

        // Post the initial quality state of the tag
        postQuality(ioTag);
    }

    /**
     * Sets the quality of each tag in the specified list to BAD and posts it, for a device whose
     * data could not be read.
     *
     * @param ioTags The list of tags to set to BAD.
     */
    private void setQualityBadForTags(List ioTags) {
        // Set each tag to BAD, keeping its last value
        for (int x = 0; x < ioTags.size(); x++) {
            IOTag ioTag = (IOTag) ioTags.get(x);
            try {
                // Set the tag quality
                ioTag.setQuality(0);

                // Update the tag quality
                postQuality(ioTag);
            } catch (Exception e) {
                // Log the error and go on with the remaining tags
                Logger.LOG_SERIOUS("Unable to set tag quality to bad for the tag [" +
                        ioTag.getIoName() + "].");
                Logger.LOG_EXCEPTION(e);
            }
        }
    }

    /**
     * The server is requested to provide some IO monitoring.
     *
     * @param ioTag The «IOTag» passed to server through `onGetIoInfo(String topicName, String
     *              IoName)` method while it has the Topic flag set to true.
     * @throws Exception an exception reported to Applicom.
     */
    public void onAdviseIo(IOTag ioTag) throws Exception {
        // Add this tag to the list of advised tags
        advisedTags.add(ioTag);

        // Log the number of advised tags
        Logger.LOG_DEBUG("Added " + ioTag.getIoName() + " to list of advised tags. (Total Advised: " +
                advisedTags.size() + ")");

        // Check the tag to see which topic is is using
        // LiquiLine Topic
        if (ioTag.getTopicName().equals(IO_SERVER_LL_TOPIC_NAME)) {
            // Parse the tag address value
            EnipTagAddress enipTagAddress = EnipTagAddress.getForIoName(ioTag.getIoName());

            // Check to make sure there are no Flow Meter topic registered for this device
            if (!fmTagMap.hasList(enipTagAddress.getIpAddress())) {
                // Set default values for the tag
                setInitialDataForIoTag(ioTag);

                // Check to see if a list is already registered for the ip address
                if (llTagMap.hasList(enipTagAddress.getIpAddress())) {
                    // Get the list and add the tag to the list
                    llTagMap.getList(enipTagAddress.getIpAddress()).add(ioTag);
                } else {
                    // Create a list
                    List newTagMapList = new ArrayList();

                    // Add the tag to the list
                    newTagMapList.add(ioTag);

                    // Add the list to the tag map
                    llTagMap.putList(enipTagAddress.getIpAddress(), newTagMapList);

                    // Add thread for this device
                    Thread newLlPollThread = createNewLlThread(enipTagAddress.getIpAddress());

                    // Save the thread into the list of threads
                    llPollThreads.addThread(newLlPollThread);

                    // Actually start the thread
                    newLlPollThread.start();

                    // Output a starting thread message
                    Logger.LOG_INFO("Started a new LiquiLine polling thread for IP: " +
                            enipTagAddress.getIpAddress());
                }
            } else {
                // Log a message saying a device with this IP address is already registered as a
                // Flow Meter device
                Logger.LOG_SERIOUS("The tag \"" + ioTag.getIoName() +
                        "\" is set to the LiquiLine (" + IO_SERVER_LL_TOPIC_NAME + ") topic, but " +
                        "a device with the specified IP address is already registered as a Flow " +
                        "Meter.");
            }
        } else if (ioTag.getTopicName().equals(IO_SERVER_FM_TOPIC_NAME)) {
            // Parse the tag address value
            EnipTagAddress enipTagAddress = EnipTagAddress.getForIoName(ioTag.getIoName());

            // Check to make sure there are no LiquiLine topic registered for this device
            if (!llTagMap.hasList(enipTagAddress.getIpAddress())) {
                // Set default values for the tag
                setInitialDataForIoTag(ioTag);

                // Check to see if a list is already registered for the ip address
                if (fmTagMap.hasList(enipTagAddress.getIpAddress())) {
                    // Get the list and add the tag to the list
                    fmTagMap.getList(enipTagAddress.getIpAddress()).add(ioTag);
                } else {
                    // Create a list
                    List newTagMapList = new ArrayList();

                    // Add the tag to the list
                    newTagMapList.add(ioTag);

                    // Add the list to the tag map
                    fmTagMap.putList(enipTagAddress.getIpAddress(), newTagMapList);

                    // Add thread for this device
                    Thread newFmPollThread = createNewFmThread(enipTagAddress.getIpAddress());

                    // Save the thread into the list of threads
                    fmPollThreads.addThread(newFmPollThread);

                    // Actually start the thread
                    newFmPollThread.start();

                    // Output a starting thread message
                    Logger.LOG_INFO("Started a new Flow Meter polling thread for IP: " +
                            enipTagAddress.getIpAddress());
                }
            } else {
                // Log a message saying a device with this IP address is already registered as a
                // LiquiLine device
                Logger.LOG_SERIOUS("The tag \"" + ioTag.getIoName() +
                        "\" is set to the Flow Meter (" + IO_SERVER_FM_TOPIC_NAME + ") topic, but " +
                        "a device with the specified IP address is already registered as a " +
                        "LiquiLine.");
            }
        } else {
            // A tag with any other topic stays in advisedTags. It gets no initial value and no
            // polling thread, so nothing ever updates it.
            Logger.LOG_SERIOUS("The tag \"" + ioTag.getIoName(
            ) + "\" advised by the " + IO_SERVER_NAME + " IO server is missing" +
                    " a topic or the topic specified is invalid.");
        }
    }

    /**
     * The server is requested to stop some IO monitoring.
     *
     * @param ioTag The «IOTag» passed to server through `onGetIoInfo()` method while it has the
     *              Topic flag set to true.
     * @throws Exception an exception reported to Applicom.
     */
    public void onUnadviseIo(IOTag ioTag) throws Exception {
        // Remove this tag from the list of advised tags
        advisedTags.remove(ioTag);

        // Log the number of advised tags
        Logger.LOG_DEBUG("Removed " + ioTag.getIoName() + " from list of advised tags.  " +
                "(Total Advised: " + advisedTags.size() + ")");

        // Parse the tag address value
        EnipTagAddress enipTagAddress = EnipTagAddress.getForIoName(ioTag.getIoName());

        // Check the tag to see what topic it is using
        // LiquiLine Topic
        if (ioTag.getTopicName().equals(IO_SERVER_LL_TOPIC_NAME)) {
            // Check to see if a list is already registered for the ip address
            if (llTagMap.hasList(enipTagAddress.getIpAddress())) {
                // Get the list
                List llTagMapList = llTagMap.getList(enipTagAddress.getIpAddress());

                // Remove the tag from the list
                llTagMapList.remove(ioTag);

                // Check to see if the list is now empty
                if (llTagMapList.size() == 0) {
                    // Remove the empty list
                    llTagMap.removeList(enipTagAddress.getIpAddress());
                }
            } else {
                // Log a message saying a device with this IP address is not already registered as a
                // LiquiLine device
                Logger.LOG_SERIOUS("The unadvising tag \"" + ioTag.getIoName() +
                        "\" was set to the LiquiLine (" + IO_SERVER_LL_TOPIC_NAME + ") topic, " +
                        "but a device with the specified IP address is not registered as a " +
                        "LiquiLine.");
            }
        } else if (ioTag.getTopicName().equals(IO_SERVER_FM_TOPIC_NAME)) {
            // Check to see if a list is already registered for the ip address
            if (fmTagMap.hasList(enipTagAddress.getIpAddress())) {
                // Get the list
                List fmTagMapList = fmTagMap.getList(enipTagAddress.getIpAddress());

                // Remove the tag from the list
                fmTagMapList.remove(ioTag);

                // Check to see if the list is now empty
                if (fmTagMapList.size() == 0) {
                    // Remove the empty list
                    fmTagMap.removeList(enipTagAddress.getIpAddress());
                }
            } else {
                // Log a message saying a device with this IP address is not already registered as a
                // Flow Meter device
                Logger.LOG_SERIOUS("The unadvising tag \"" + ioTag.getIoName() +
                        "\" was set to the Flow Meter (" + IO_SERVER_FM_TOPIC_NAME + ") topic, " +
                        "but a device with the specified IP address is not registered as a " +
                        "Flow Meter.");
            }
        }
    }

    /**
     * Invoked by Applicom platform that requires the IO server to stop. Marks the server as
     * stopped and waits for the polling threads to finish.
     *
     * @throws InterruptedException if interrupted while waiting for a polling thread.
     * @see #isStopped()
     */
    public void onStop() throws InterruptedException {
        // Set the server as being stopped
        setStopped();

        // Wait for each subthread to finish up
        for (int x = 0; x < llPollThreads.size(); x++) {
            // join() returns only after the poll thread leaves its loop. The thread checks the
            // stop flag once per cycle, so this can block for up to one poll period plus one
            // device request. Threads whose tag list was already emptied have ended, and their
            // join returns at once.
            llPollThreads.getThread(x).join();
        }

        // Wait for each subthread to finish up
        for (int x = 0; x < fmPollThreads.size(); x++) {
            // Same as the LiquiLine threads: this waits until each Flow Meter thread has seen the
            // stop flag or an empty tag list.
            fmPollThreads.getThread(x).join();
        }
    }

    /**
     * This method is called upon startup.
     *
     * @throws Exception an exception reported to VMAS.
     */
    public void onRegister() throws Exception {
        super.onRegister();

        // Set the java reply timeout for the IO server
        setJavaReplyTimeout(30000);

        // Log the success
        Logger.LOG_INFO("The " + IO_SERVER_NAME + " IO Server has been registered!");
    }

    /**
     * The server is requested to change the value of a specific tag.
     *
     * @param ioTag The custom ioTag associated with this IO tag.
     * @param value Value and quality to write. Regularly, only {@code value} value is expected in
     *              the ioValue.
     * @throws Exception an exception reported to Applicom.
     */
    public void onPutIo(IOTag ioTag, IOValue value) throws Exception {
        // Writes are handed to the base class as they are; nothing here sends a value to a device.
        super.onPutIo(ioTag, value);
    }

    /**
     * This method is called upon to create a new thread for polling a LiquiLine device.
     *
     * @param ipAddress The IP Address of the LiquiLine device that will be polled for data.
     * @return The newly generated thread.
     */
    public Thread createNewLlThread(final String ipAddress) {
        // Assign a custom thread name
        final String newThreadName = IO_SERVER_LL_THREAD_NAME + llPollThreads.size();

        // Keep the tag list this thread polls, so that the thread ends once that list is removed,
        // even when a new list has been put for the same IP address since
        final List ipAddressTagList = llTagMap.getList(ipAddress);

        // Return the newly created thread
        return new Thread(new Runnable() {
            /**
             * Thread for recurring liquiline data polling request.
             */
            public void run() {

                // Create the low memory detector
                boolean lowMemory = false;

                // Continue getting new data until the threads are told to stop
                while (!isStopped() && llTagMap.hasList(ipAddress) &&
                        llTagMap.getList(ipAddress) == ipAddressTagList &&
                        llTagMap.getList(ipAddress).size() > 0) {
                    // Get the available device memory in bytes
                    long availableMemoryBytes = Runtime.getRuntime().freeMemory();

                    // Check to see if the amount of available memory is on the device
                    // is low
                    if (availableMemoryBytes < DATA_POLL_MIN_MEMORY_BYTES) {
                        // Check the low memory detector
                        if (!lowMemory) {
                            // Raise the flag
                            lowMemory = true;

                            // Output a warning about low memory
                            Logger.LOG_WARN("Low memory on device, " + (availableMemoryBytes / 1000) +
                                    " MB left! Skipping LiquiLine data poll for " + ipAddress + ".");

                            // Run the garbage collector to free up memory
                            System.gc();

                            // Yield control of the thread
                            Thread.yield();
                        }
                    } else {
                        // Set the low memory flag
                        lowMemory = false;
                    }

                    // Check the low memory flag
                    if (!lowMemory) {
                        // Reached only while free memory is at least DATA_POLL_MIN_MEMORY_BYTES
                        // (5,000,000 bytes). When memory first drops below that, the warning and
                        // the garbage collection run once. Every later low-memory cycle skips the
                        // poll without logging until free memory recovers. Catching every
                        // exception here keeps one failed request from ending the polling thread.
                        try {
                            // Have this instance of the polling thread update data for the specified
                            // IP address
                            updateLlDataForIpAddress(ipAddress);

                            // Log a message saying data was checked for the specified IP address
                            Logger.LOG_DEBUG(
                                    "The LiquiLine data polling thread has checked for data (" +
                                            ipAddress + ") and updated the applicable IO tags!");
                        } catch (Exception e) {
                            // Error updating the IO data
                            Logger.LOG_CRITICAL(
                                    "The LiquiLine data polling thread has encountered an error " +
                                            "while checking for data (" + ipAddress + ")!");

                            // Log an exception
                            Logger.LOG_EXCEPTION(e);

                            // The device data could not be read, so set the tags to BAD
                            setQualityBadForTags(ipAddressTagList);
                        }
                    }

                    // Put the thread to sleep for the set amount of time
                    try {
                        // The sleep runs even in cycles where low memory skipped the poll. An
                        // interrupt is only logged and the loop goes on, so only the stop flag or
                        // an empty tag list for this IP address ends the thread.
                        Thread.sleep(llPollRateMs);
                    } catch (InterruptedException e) {
                        // Output an exception message for the interrupted thread
                        Logger.LOG_SERIOUS("An exception interrupted the LiquiLine data " +
                                "polling thread!");

                        // Log an exception
                        Logger.LOG_EXCEPTION(e);
                    }
                }

                // This thread is killed
                Logger.LOG_DEBUG("The LiquiLine data polling thread for " + ipAddress + " has stopped!");
            }
        }, newThreadName); // Custom thread instantiation
    }

    /**
     * This method is called upon to create a new thread for polling a Flow Meter device.
     *
     * @param ipAddress The IP Address of the Flow Meter device that will be polled for data.
     * @return The newly generated thread.
     */
    public Thread createNewFmThread(final String ipAddress) {
        // Assign a custom thread name
        final String newThreadName = IO_SERVER_FM_THREAD_NAME + fmPollThreads.size();

        // Keep the tag list this thread polls, so that the thread ends once that list is removed,
        // even when a new list has been put for the same IP address since
        final List ipAddressTagList = fmTagMap.getList(ipAddress);

        // Return the newly created thread
        return new Thread(new Runnable() {
            /**
             * Thread for recurring Flow Meter data polling request.
             */
            public void run() {
                // Create the low memory detector
                boolean lowMemory = false;

                // Continue getting new data until the threads are told to stop
                while (!isStopped() && fmTagMap.hasList(ipAddress) &&
                        fmTagMap.getList(ipAddress) == ipAddressTagList &&
                        fmTagMap.getList(ipAddress).size() > 0) {

                    // Get the available device memory in bytes
                    long availableMemoryBytes = Runtime.getRuntime().freeMemory();

                    // Check to see if the amount of available memory is on the device
                    // is low
                    if (availableMemoryBytes < DATA_POLL_MIN_MEMORY_BYTES) {
                        // Check the low memory detector
                        if (!lowMemory) {
                            // Raise the flag
                            lowMemory = true;

                            // Output a warning about low memory
                            Logger.LOG_WARN("Low memory on device, " + (availableMemoryBytes / 1000) +
                                    " MB left! Skipping Flow Meter data poll for " + ipAddress +
                                    ".");

                            // Run the garbage collector to free up memory
                            System.gc();

                            // Yield control of the thread
                            Thread.yield();
                        }
                    } else {
                        // Set the low memory flag
                        lowMemory = false;
                    }

                    // Check the low memory flag
                    if (!lowMemory) {
                        // Same memory gating as the LiquiLine loop: the poll runs only once free
                        // memory is back to 5,000,000 bytes or more. Any exception from the
                        // request is logged and the thread keeps polling on the next cycle.
                        try {
                            // Have this instance of the polling thread update data for the specified
                            // IP address
                            updateFmDataForIpAddress(ipAddress);

                            // Log a message saying data was checked for the specified IP address
                            Logger.LOG_DEBUG(
                                    "The Flow Meter data polling thread has checked for data (" +
                                            ipAddress + ") and updated the applicable IO tags!");
                        } catch (Exception e) {
                            // Error updating the IO data
                            Logger.LOG_CRITICAL(
                                    "The Flow Meter data polling thread has encountered an error " +
                                            "while checking for data (" + ipAddress + ")!");

                            // Log an exception
                            Logger.LOG_EXCEPTION(e);

                            // The device data could not be read, so set the tags to BAD
                            setQualityBadForTags(ipAddressTagList);
                        }
                    }

                    // Put the thread to sleep for the set amount of time
                    try {
                        // Interruption is logged and ignored here as well; the loop ends only on
                        // stop or when the IP address has no advised Flow Meter tags left.
                        Thread.sleep(fmPollRateMs);
                    } catch (InterruptedException e) {
                        // Output an exception message for the interrupted thread
                        Logger.LOG_SERIOUS("An exception interrupted the Flow Meter data " +
                                "polling thread!");

                        // Log an exception
                        Logger.LOG_EXCEPTION(e);
                    }
                }

                // This thread is killed
                Logger.LOG_DEBUG(
                        "The Flow Meter data polling thread for " + ipAddress + " has stopped!");
            }
        }, newThreadName); // Custom thread instantiation
    }

    /**
     * Method that checks if a register address matches the specified register string pattern.
     *
     * @param regex    The regular expression pattern to use.
     * @param register The register to check for a match with the specified regular expression.
     * @return The matcher if the register matches the pattern, otherwise null.
     */
    private Matcher getMatcherIfRegisterMatches(String regex, String register) {
        // Create a pattern for checking the register string
        Pattern pattern = new Pattern(regex);

        // Create a matcher for the specified pattern
        Matcher matcher = pattern.matcher(register);

        // Declare a storage variable for the matcher that is returned
        Matcher returnMatcher = null;

        // Check to see if the register matches the regex
        if (matcher.matches()) {
            // Set the return matcher
            returnMatcher = matcher;
        }

        // Return the matcher
        return returnMatcher;
    }

    /**
     * Gets the index captured by the second group of the regex if the register matches it.
     *
     * @param regex    The regular expression pattern to use.
     * @param register The register to look for an index in.
     * @return The parsed index, or -1 if the register does not match.
     */
    private int getIndexIfRegisterMatches(String regex, String register) {
        // Set the default return data
        int registerIndexReturn = -1;

        // Get the matcher for the register and the pattern
        Matcher matcher = getMatcherIfRegisterMatches(regex, register);

        // Check to see if the register matches the regex
        if (matcher != null) {
            // The group to retrieve the index for
            final int REGISTER_INDEX_CAPTURE_GROUP = 0x02;

            // Parse the index from the capture group
            registerIndexReturn =
                    Integer.parseInt(matcher.group(REGISTER_INDEX_CAPTURE_GROUP));
        }

        // Return the index
        return registerIndexReturn;
    }

    /**
     * Updates data for devices on the polling thread that share the same IP address tags.
     *
     * @param ipAddress The IP address of the device to update data for.
     * @throws IOException If an error occurs while communicating with the remote device.
     */
    public void updateLlDataForIpAddress(final String ipAddress) throws IOException {
        // Get a list of the applicable tags
        List applicableTags = llTagMap.getList(ipAddress);

        // Submit the EtherNet/IP request to the remote device
        EnipPacketDeviceLiquilineAssembly100Response liquiLineAssembly100Response =
                (EnipPacketDeviceLiquilineAssembly100Response) EnipServiceGetAttributeSingle.sendRequest(
                        IO_SERVER_LL_GET_ATTR_SINGLE_CLASS,
                        IO_SERVER_LL_GET_ATTR_SINGLE_INSTANCE,
                        IO_SERVER_LL_GET_ATTR_SINGLE_ATTRIBUTE, ipAddress,
                        EnipPacketDeviceLiquilineAssembly100Response.class);

        // Check to see if data was returned
        if (liquiLineAssembly100Response != null) {
            // Output the status for the LiquiLine device
            Logger.LOG_DEBUG("The LiquiLine device [" + ipAddress +
                    "] reported the following status: " +
                    liquiLineAssembly100Response.getDiagnoseCodeString());

            // Output the channel status for the LiquiLine device
            Logger.LOG_DEBUG("The LiquiLine device [" + ipAddress +
                    "] reported the following status for channel " +
                    liquiLineAssembly100Response.getChannel() + ": " +
                    liquiLineAssembly100Response.getStatusSignalString());

            // Update the values for each tag connected to the applicable device
            for (int x = 0; x < applicableTags.size(); x++) {
                // Get the applicable tag for the current value in the tag list
                IOTag applicableIoTag = (IOTag) applicableTags.get(x);

                // Parse the register address for the tag
                EnipTagAddress applicableIoTagAddress =
                        EnipTagAddress.getForIoName(applicableIoTag.getIoName());

                // The try wraps each tag on its own. A failure on one register marks only that tag
                // BAD, and the loop goes on with the remaining tags from the same response.
                try {
                    // Determine which data to update
                    final String AI_REGISTER_PREFIX = "AI";
                    final String DI_REGISTER_PREFIX = "DI";
                    // Group 1 captures the prefix and group 2 the index that
                    // getIndexIfRegisterMatches parses. Only AI1 to AI16 match; for example "AI17"
                    // or "AI0" fall through to the unsupported branch.
                    final String AI_REGISTER_REGEX =
                            "^(" + AI_REGISTER_PREFIX + ")([1-9]|1[0-6])$";
                    final String AI_REGISTER_UNIT_REGEX =
                            "^(" + AI_REGISTER_PREFIX + ")([1-9]|1[0-6])Unit$";
                    final String AI_REGISTER_STATUS_REGEX =
                            "^(" + AI_REGISTER_PREFIX + ")([1-9]|1[0-6])Status$";
                    // Only DI1 to DI8 match. The patterns are anchored at both ends, so
                    // "DI3Status" never matches the bare DI pattern, and "DI3" never matches the
                    // status pattern.
                    final String DI_REGISTER_REGEX =
                            "^(" + DI_REGISTER_PREFIX + ")([1-8])$";
                    final String DI_REGISTER_STATUS_REGEX =
                            "^(" + DI_REGISTER_PREFIX + ")([1-8])Status$";

                    // Storage variables for values
                    String tagValueString = null;
                    // This sentinel is compared with "!=" below. -1 is what
                    // getIndexIfRegisterMatches returns on no match, as null is what
                    // getMatcherIfRegisterMatches returns.
                    int indexNotFound = -1;
                    // Java requires tagValue and tagQuality to be definitely assigned on every
                    // branch below. That is why string registers also assign the numeric value and
                    // the unsupported case assigns 0.
                    float tagValue;
                    int tagQuality;

                    // Update the data based on the input
                    // Check to see if the register is a simple non-array register
                    if (getMatcherIfRegisterMatches(LL_DIAGNOSE_CODE_REGISTER_REGEX,
                            applicableIoTagAddress.getRegisterAddress()) != null) {
                        tagValue = liquiLineAssembly100Response.getDiagnoseCode();
                        // Registers with no per-channel status are always GOOD once the device has
                        // answered.
                        tagQuality = 1;
                    } else if (getMatcherIfRegisterMatches(LL_DIAGNOSE_CODE_STRING_REGISTER_REGEX,
                            applicableIoTagAddress.getRegisterAddress()) != null) {
                        // Check the tag data type
                        if (applicableIoTag.getDefaultDataType() == 6) {
                            // The string is used only when the tag was created with data type 6,
                            // the string type onGetIoInfo picks for this register. Otherwise the
                            // tag takes the numeric code assigned next.
                            tagValueString = liquiLineAssembly100Response.getDiagnoseCodeString();
                        }
                        tagValue = liquiLineAssembly100Response.getDiagnoseCode();
                        tagQuality = 1;
                    } else if (getMatcherIfRegisterMatches(LL_STATUS_SIGNAL_REGISTER_REGEX,
                            applicableIoTagAddress.getRegisterAddress()) != null) {
                        tagValue = liquiLineAssembly100Response.getStatusSignal();
                        tagQuality = 1;
                    } else if (getMatcherIfRegisterMatches(LL_STATUS_SIGNAL_STRING_REGISTER_REGEX,
                            applicableIoTagAddress.getRegisterAddress()) != null) {

                        // Check the tag data type
                        if (applicableIoTag.getDefaultDataType() == 6) {
                            tagValueString = liquiLineAssembly100Response.getStatusSignalString();
                        }
                        tagValue = liquiLineAssembly100Response.getStatusSignal();
                        tagQuality = 1;
                    } else if (getMatcherIfRegisterMatches(LL_CHANNEL_REGISTER_REGEX,
                            applicableIoTagAddress.getRegisterAddress()) != null) {
                        tagValue = liquiLineAssembly100Response.getChannel();
                        tagQuality = 1;
                    } else {
                        // The register is an array register.  Parse out the applicable index for
                        // the array
                        int index;

                        // Get the index of the register
                        index = getIndexIfRegisterMatches(AI_REGISTER_UNIT_REGEX,
                                applicableIoTagAddress.getRegisterAddress());
                        if (index != indexNotFound) {
                            // Register names are 1-based and the response arrays are 0-based. For
                            // example, "AI1Unit" reads element 0 and "AI16Unit" reads element 15.
                            tagValue = liquiLineAssembly100Response.getAiUnit(index - 1);
                            tagQuality = 1;
                        } else {
                            // Get the index of the register
                            index = getIndexIfRegisterMatches(AI_REGISTER_STATUS_REGEX,
                                    applicableIoTagAddress.getRegisterAddress());
                            if (index != indexNotFound) {
                                tagValue = liquiLineAssembly100Response.getAiStatus(index - 1);
                                tagQuality = 1;
                            } else {
                                // Get the index of the register
                                index = getIndexIfRegisterMatches(DI_REGISTER_STATUS_REGEX,
                                        applicableIoTagAddress.getRegisterAddress());
                                if (index != indexNotFound) {
                                    tagValue = liquiLineAssembly100Response.getDiStatus(index - 1);
                                    tagQuality = 1;
                                } else {
                                    // Get the index of the register
                                    index = getIndexIfRegisterMatches(AI_REGISTER_REGEX,
                                            applicableIoTagAddress.getRegisterAddress());
                                    // The bare AI value is the only AI register whose quality
                                    // depends on the device. Its status at the same index decides
                                    // it: 0x80 or above gives GOOD (1), so 0x80 is good and 0x7F
                                    // is bad.
                                    if (index != indexNotFound) {
                                        // Get the value of the register using the register array index
                                        tagValue = liquiLineAssembly100Response.getAiValue(index - 1);

                                        // Get the status for the specified register
                                        short aiStatus = liquiLineAssembly100Response.getAiStatus(index - 1);

                                        // Set the quality (good/bad) based on the returned status
                                        tagQuality = aiStatus >= 0x80 ? 1 : 0;
                                    } else {
                                        // Get the index of the register
                                        index = getIndexIfRegisterMatches(DI_REGISTER_REGEX,
                                                applicableIoTagAddress.getRegisterAddress());
                                        // Same rule as the AI values: a DI status of 0x80 or above
                                        // at the same 0-based index gives GOOD, anything lower
                                        // gives BAD.
                                        if (index != indexNotFound) {
                                            // Get the value of the register using the register array index
                                            tagValue = liquiLineAssembly100Response.getDiValue(index - 1);

                                            // Get the status for the specified register
                                            short diStatus = liquiLineAssembly100Response.getDiStatus(index - 1);

                                            // Set the quality (good/bad) based on the returned status
                                            tagQuality = diStatus >= 0x80 ? 1 : 0;
                                        } else {
                                            // This tag cannot be updated since it is not supported
                                            Logger.LOG_WARN("LiquidLine device [" + ipAddress +
                                                    "] does not support tag register: " +
                                                    applicableIoTagAddress.getRegisterAddress());

                                            // Set the value and quality to 0
                                            tagValue = 0;
                                            // An unsupported register posts 0 with BAD quality on
                                            // the first poll. Later polls find value and quality
                                            // unchanged and skip the post, but the warning is
                                            // logged on every poll.
                                            tagQuality = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Declare a storage variable to store if the value was updated
                    boolean valueChanged;

                    // Check to see if this tag is a string value
                    if (tagValueString != null) {
                        // Get the old value
                        String oldTagValueString = applicableIoTag.getValueString();

                        // Check to see if the value or the quality changed, so that a tag set
                        // BAD by an earlier error is posted GOOD again
                        valueChanged = !tagValueString.equals(oldTagValueString) ||
                                applicableIoTag.getQuality() != tagQuality;

                        // Check to see if anything needs updated
                        if (valueChanged) {
                            // Update the tag value
                            applicableIoTag.setValueString(tagValueString);
                        }

                    } else {
                        // Get the old tag value and old tag quality
                        float oldTagValue = applicableIoTag.getValueFloat32();
                        // Quality is compared as well as value, so a tag still at its initial
                        // value 0 with BAD quality is posted as GOOD on the first poll that also
                        // returns 0.
                        int oldQuality = applicableIoTag.getQuality();

                        // Check to see if the value changed
                        valueChanged =
                                (oldTagValue != tagValue) || (oldQuality != tagQuality);

                        // Check to see if anything needs updated
                        if (valueChanged) {
                            // Update the tag value
                            applicableIoTag.setValueFloat32(tagValue);
                            // Filled in only for the log line. It is set after the string or float
                            // decision above, so it does not turn this tag into a string update.
                            tagValueString = Float.toString(tagValue);
                        }
                    }

                    // Check to see if anything needs updated
                    if (valueChanged) {
                        // Log the value assigned to the register update
                        Logger.LOG_DEBUG("Updating LiquiLine device [" +
                                applicableIoTagAddress.getIpAddress() + "] register [" +
                                applicableIoTagAddress.getRegisterAddress() + "] value to " +
                                "[" + tagValueString + "].");

                        // Set the tag quality determined for the register
                        applicableIoTag.setQuality(tagQuality);

                        // Update the tag value
                        postIoChange(applicableIoTag);

                        // Update the tag quality
                        postQuality(applicableIoTag);
                    } else {
                        // Log that the register update was skipped
                        Logger.LOG_DEBUG("Skipped updating LiquiLine device [" +
                                applicableIoTagAddress.getIpAddress() + "] register [" +
                                applicableIoTagAddress.getRegisterAddress() + "] value [" +
                                tagValueString + "], becasuse the value and quality did not " +
                                "change.");
                    }

                } catch (Exception e) {
                    // Log the error with the device
                    Logger.LOG_SERIOUS("An error occurred while updating the LiquiLine" +
                            " register value [" + applicableIoTagAddress.getRegisterAddress() +
                            "] for device [" + applicableIoTagAddress.getIpAddress() + "].");

                    // Log an exception
                    Logger.LOG_EXCEPTION(e);

                    // Set the quality to BAD
                    try {
                        // Set the tag quality
                        applicableIoTag.setQuality(0);

                        // Update the tag quality
                        postQuality(applicableIoTag);
                    } catch (Exception e1) {
                        // Log the error
                        Logger.LOG_SERIOUS("Unable to set tag quality to bad for the LiquiLine " +
                                "register value [" + applicableIoTagAddress.getRegisterAddress() +
                                "] on device [" + applicableIoTagAddress.getIpAddress() + "].");
                        // This inner catch keeps a failing postQuality from escaping the loop, so
                        // the remaining tags of the device are still updated.
                        Logger.LOG_EXCEPTION(e1);
                    }
                }
            }
        } else {
            // The device did not return any data
            Logger.LOG_DEBUG("Got error data in response to get attribute single request!");

            // The tag values are no longer current, so set the tags to BAD
            setQualityBadForTags(applicableTags);
        }
    }

    /**
     * Updates data for devices on the polling thread that share the same IP address tags.
     *
     * @param ipAddress The IP address of the device to update data for.
     * @throws IOException If an error occurs while communicating with the remote device.
     */
    public void updateFmDataForIpAddress(final String ipAddress) throws IOException {
        // Get a list of the applicable tags
        List applicableTags = fmTagMap.getList(ipAddress);

        // Submit the EtherNet/IP request to the remote device
        EnipPacketDeviceProlineAssembly100Response prolineAssembly100Response =
                (EnipPacketDeviceProlineAssembly100Response) EnipServiceGetAttributeSingle.sendRequest(
                        IO_SERVER_FM_GET_ATTR_SINGLE_CLASS,
                        IO_SERVER_FM_GET_ATTR_SINGLE_INSTANCE,
                        IO_SERVER_FM_GET_ATTR_SINGLE_ATTRIBUTE, ipAddress,
                        EnipPacketDeviceProlineAssembly100Response.class);

        // Check to see if data was returned
        if (prolineAssembly100Response != null) {
            // Output the status for the Flow Meter device
            Logger.LOG_DEBUG("The Flow Meter device [" + ipAddress +
                    "] reported the following status: " +
                    prolineAssembly100Response.getActualDiagnosticsString());

            // Update the values for each tag connected to the applicable device
            for (int x = 0; x < applicableTags.size(); x++) {
                // Get the applicable tag for the current value in the tag list
                IOTag applicableIoTag = (IOTag) applicableTags.get(x);

                // Parse the register address for the tag
                EnipTagAddress applicableIoTagAddress =
                        EnipTagAddress.getForIoName(applicableIoTag.getIoName());

                // As in the LiquiLine update, each tag has its own try, so one failing register
                // does not stop the others from being updated.
                try {
                    // Declare a storage variable to store if the value was updated
                    boolean valueChanged = false;

                    // Define a string value to store the tag data in
                    String tagValueString = null;

                    // Declare the data for the tag value
                    if (applicableIoTag.getDefaultDataType() == 6) {
                        // The tag data is a string type.  Get the string value for the register
                        tagValueString = prolineAssembly100Response.getFieldStringValueForRegister(
                                applicableIoTagAddress.getRegisterAddress());

                        // Check to see if anything needs to be updated
                        if (tagValueString != null) {
                            // Get the old tag value
                            String oldTagValueString = applicableIoTag.getValueString();

                            // Check to see if the value changed or the quality was not GOOD, so
                            // that a tag set BAD by an earlier error is posted GOOD again
                            valueChanged = !tagValueString.equals(oldTagValueString) ||
                                    applicableIoTag.getQuality() != 1;

                            // Check to see if anything needs updated
                            if (valueChanged) {
                                // Update the tag value
                                applicableIoTag.setValueString(tagValueString);
                            }
                        }
                    }

                    // Check to see if the tag string value still needs set since it
                    // is not a string data type or it does not have a string value for the
                    // specified register
                    if (tagValueString == null) {
                        // Set the tag value based on the returned data
                        float tagValue = prolineAssembly100Response.getFieldForRegister(
                                applicableIoTagAddress.getRegisterAddress());

                        // Get the old tag value and old tag quality
                        float oldTagValue = applicableIoTag.getValueFloat32();
                        // A successful update always sets quality 1, so any other stored quality
                        // counts as a change. This way a tag left BAD by initialisation or an
                        // earlier error is posted GOOD again even if its value did not change.
                        int oldQuality = applicableIoTag.getQuality();

                        // Check to see if the value changed or the quality was not GOOD
                        valueChanged = (oldTagValue != tagValue) || (oldQuality != 1);

                        // Check to see if anything needs updated
                        if (valueChanged) {
                            // Convert the float to a string value to log the change
                            tagValueString = Float.toString(tagValue);

                            // Update the tag value
                            applicableIoTag.setValueFloat32(tagValue);
                        }
                    }

                    // Check to see if anything needs updated
                    if (valueChanged) {
                        // Log the value assigned to the register update
                        Logger.LOG_DEBUG("Updating Flow Meter device [" +
                                applicableIoTagAddress.getIpAddress() + "] register [" +
                                applicableIoTagAddress.getRegisterAddress() +
                                "] value to [" + tagValueString + "].");

                        // Set the tag quality to GOOD.  At this point, we have a valid
                        // tag register, value, and communication channel.
                        applicableIoTag.setQuality(1);

                        // Update the tag value
                        postIoChange(applicableIoTag);

                        // Update the tag quality
                        postQuality(applicableIoTag);
                    } else {
                        // Log that the register update was skipped
                        Logger.LOG_DEBUG("Skipping updating of Flow Meter device [" +
                                applicableIoTagAddress.getIpAddress() + "] register [" +
                                applicableIoTagAddress.getRegisterAddress() + "] value [" +
                                tagValueString + "] because the value and quality did not change.");
                    }
                } catch (Exception e) {
                    // Log the error with the device
                    Logger.LOG_SERIOUS("An error occurred while updating the Flow Meter " +
                            "register value [" + applicableIoTagAddress.getRegisterAddress() +
                            "] for device [" + applicableIoTagAddress.getIpAddress() + "].");

                    // Log an exception
                    Logger.LOG_EXCEPTION(e);

                    // Set the quality to BAD
                    try {
                        // Set the tag quality
                        applicableIoTag.setQuality(0);

                        // Update the tag quality
                        postQuality(applicableIoTag);
                    } catch (Exception e1) {
                        // Log the error
                        Logger.LOG_SERIOUS("Unable to set tag quality to bad for the Flow Meter " +
                                "register value [" + applicableIoTagAddress.getRegisterAddress() +
                                "] on device [" + applicableIoTagAddress.getIpAddress() + "].");
                        // Keeps a failing postQuality from aborting the loop over the remaining
                        // Flow Meter tags.
                        Logger.LOG_EXCEPTION(e1);
                    }
                }
            }
        } else {
            // The device did not return any data
            Logger.LOG_DEBUG("Got error data in response to get attribute single request!");

            // The tag values are no longer current, so set the tags to BAD
            setQualityBadForTags(applicableTags);
        }
    }
}
