package com.obraren.sc.io.enip;

import com.ewon.ewonitf.EventHandlerThread;
import com.hms_networks.americas.sc.extensions.logging.Logger;
import com.hms_networks.americas.sc.extensions.system.application.SCAppArgsParser;

/**
 * Main class for the Ethernet/IP IO server.
 *
 */
public class EnipIoServerMain {
    /**
     * Main method entry point for the application.
     *
     * @param args Arguments
     */
    public static void main(String[] args) throws Exception {
        // Print startup message
        Logger.LOG_CRITICAL("Starting " + EnipIoServerMain.class.getPackage().getImplementationTitle() + " version "
                + EnipIoServerMain.class.getPackage().getImplementationVersion() + "...");

        // Setup arguments parser
        SCAppArgsParser scAppArgsParser = new SCAppArgsParser(args);

        // Set initial log level (trace) if not started by multi-loader
        if (!scAppArgsParser.getStartedByMultiLoader()) {
            // Trace level is forced only for a standalone launch; when the multi-loader starts the
            // app, the log level is left as it is.
            Logger.SET_LOG_LEVEL(6);
            Logger.LOG_DEBUG("Log level set to trace!");
        }

        // If not started by multi-loader, create and start event manager
        // thread
        if (!scAppArgsParser.getStartedByMultiLoader()) {
            Logger.LOG_DEBUG(EnipIoServerMain.class.getPackage().getImplementationTitle()
                    + " was not started by the multi-loader application. Starting event handler thread...");
            boolean autorun = false;
            // A standalone run starts the event manager in its own thread here; under the
            // multi-loader this step is skipped.
            EventHandlerThread eventHandlerThread = new EventHandlerThread(autorun);
            eventHandlerThread.runEventManagerInThread();
            Logger.LOG_DEBUG("Event handler thread started!");
        } else {
            Logger.LOG_DEBUG(EnipIoServerMain.class.getPackage().getImplementationTitle()
                    + " was started by the multi-loader application. Skipping event handler thread startup.");
        }

        // Create and register the Ethernet/IP IO server
        Logger.LOG_DEBUG("Creating and registering " + EnipIoServerMain.class.getPackage().getImplementationTitle()
                + "...");
        EnipIoServer enipIoServer = new EnipIoServer();
        Logger.LOG_DEBUG(EnipIoServerMain.class.getPackage().getImplementationTitle() + " created!");
        // The server is built first and then registered; in a standalone run both happen after the
        // event handler thread is running.
        enipIoServer.registerServer();
        Logger.LOG_DEBUG(EnipIoServerMain.class.getPackage().getImplementationTitle() + " registered!");
        Logger.LOG_CRITICAL("Started " + EnipIoServerMain.class.getPackage().getImplementationTitle() + "!");
    }
}
