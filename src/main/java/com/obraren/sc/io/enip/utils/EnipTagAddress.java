package com.obraren.sc.io.enip.utils;

import com.hms_networks.americas.sc.extensions.string.StringUtils;

import java.util.List;

/**
 * The {@link EnipTagAddress} class represents a tag address usable for
 * communication with a device. Given an IO name containing the correct
 * components for a given device, the components can be extracted and addressed
 * using {@link #getForIoName(String)}.
 *
 */
public class EnipTagAddress {

    /**
     * The IO name string delimiter used to separate the fields
     * of the IO name.
     */
    private static final String IO_NAME_DELIMITER = ",";

    /**
     * The component index of the IP address field in the IO name.
     */
    private static final int IO_NAME_IP_COMPONENT_INDEX = 0;

    /**
     * The component index of the register address field in the IO name.
     */
    private static final int IO_NAME_REGISTER_COMPONENT_INDEX = 1;

    /**
     * The number of components present in the IO name for a tag.
     */
    private static final int IO_NAME_COMPONENT_COUNT = 2;

    /**
     * The IP address for the tag.
     */
    private final String ipAddress;

    /**
     * The register address for the tag.
     */
    private final String registerAddress;

    /**
     * Private constructor to prevent this class from
     * being instantiated outside of {@link #getForIoName(String)}.
     */
    private EnipTagAddress(String ipAddress, String registerAddress) {
        // Both parts are stored exactly as split returned them. Nothing is trimmed or validated
        // here.
        this.ipAddress = ipAddress;
        this.registerAddress = registerAddress;
    }

    /**
     * Gets the tag address IP address.
     *
     * @return  the tag address IP address.
     */
    public String getIpAddress() {
        // The value is the first comma-separated field of the IO name.
        return ipAddress;
    }

    /**
     * Gets the tag address register address.
     *
     * @return  the tag address register address.
     */
    public String getRegisterAddress() {
        // The value is the second comma-separated field of the IO name.
        return registerAddress;
    }

    /**
     * Creates a new {@link EnipTagAddress} from the provided IO
     * name.
     *
     * @param ioName  the IO name to pull components from.
     *
     * @return  the created tag address container.
     *
     * @throws IllegalArgumentException if the IO name is improperly-formatted or otherwise
     * does not contain sufficient components to constitute a complete tag location.
     */
    public static EnipTagAddress getForIoName(String ioName) throws IllegalArgumentException {
        // Break apart the IO name to get the tag address data
        List ioNameParts = StringUtils.split(ioName, IO_NAME_DELIMITER);
        // Exactly two comma-separated fields are required. For example, "ipText,regText" passes,
        // while "ipText" or "a,b,c" throws IllegalArgumentException.
        if (ioNameParts.size() != IO_NAME_COMPONENT_COUNT) {
            // Throw exception
            throw new IllegalArgumentException("Tag IO name does not contain the correct components, or is otherwise improperly formatted!");
        }

        // Get the different components
        String ioNameIpAddress = (String) ioNameParts.get(IO_NAME_IP_COMPONENT_INDEX);
        // Field 0 is the address and field 1 is the register. Swapping the constants would swap
        // the meaning of every IO name.
        String ioNameRegisterAddress = (String) ioNameParts.get(IO_NAME_REGISTER_COMPONENT_INDEX);

        // Return the constructed tag address container
        return new EnipTagAddress(ioNameIpAddress, ioNameRegisterAddress);
    }

}
