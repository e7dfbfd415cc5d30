/*
 * Builds and parses the payload of an ANT set-network-key message: one network-number byte
 * followed by the raw key, whose length each subclass fixes through getNetworkKeyLengthBytes. The
 * constructor checks the key length and stores its own copy, and getMessageContent writes the
 * network number, then that key. createSetNetworkKeyMessage goes the other way: it picks the
 * 8-byte or 16-byte subclass from the message type and cuts the key out of received content with
 * getNetworkKey.
 */
package com.dsi.ant.message.fromhost;

import com.dsi.ant.message.MessageUtils;

/**
 * Set Network Key defines the key value and network number for networks governed
 * by the ANT stack.
 */
public abstract class SetNetworkKeyMessage extends AntMessageFromHost{

   /** Offset of the network number in the message. */
   public static final int OFFSET_NETWORK_NUMBER = 0;
   
   /** Size of the network number in message. */
   public static final int SIZE_NETWORK_NUMBER = 1;
   
   /** Offset of the network key in the message. */
   public static final int OFFSET_NETWORK_KEY = 1;      

    //====================================================
    // Instance Variables
    //====================================================
    
    /** The raw network key bytes. */
    private byte[] mRawNetworkKey;
    
    //====================================================
    // Constructors
    //====================================================
    /**
     * New instance with a defined network key.
     * @param networkKey The value of the network key.
     */
    public SetNetworkKeyMessage(byte[] networkKey) {
        // getNetworkKeyLengthBytes is abstract and is called here, before any subclass constructor
        // body runs, so a subclass must return a constant that does not depend on its own instance
        // fields.
        if (!isValidLength(networkKey)) {
            throw new IllegalArgumentException("Received network key with invalid length.");
        }

        // The caller's array is cloned, so later changes to it cannot alter the stored key;
        // getRawNetworkKey also hands out a clone for the same reason.
        this.mRawNetworkKey = networkKey.clone();
    }

    /**
     * @return The value of the network key.
     */
    public byte[] getRawNetworkKey() {
        return mRawNetworkKey.clone();
    }

    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        // For an 8-byte key the content is 9 bytes: index 0 holds the network number and indexes 1
        // to 8 hold the key. A 16-byte key gives 17 bytes. channelNumber plays no part in the
        // content.
        byte[] content = new byte[SIZE_NETWORK_NUMBER + getNetworkKeyLengthBytes()];
        MessageUtils.placeInArray(networkNumber, content, OFFSET_NETWORK_NUMBER);
        System.arraycopy(mRawNetworkKey, 0, 
                         content, OFFSET_NETWORK_KEY, 
                         getNetworkKeyLengthBytes());
        return content;
    }
    
    private boolean isValidLength(byte[] rawNetworkKey) {
        boolean valid;
        
        if (rawNetworkKey == null) {
            valid = false;
        } else {
            // A null key is rejected here instead of failing on .length, so the constructor always
            // reports an invalid key as IllegalArgumentException.
            valid = (rawNetworkKey.length == getNetworkKeyLengthBytes());
        }
        
        return valid;
    }

    protected abstract int getNetworkKeyLengthBytes();

    protected static byte[] getNetworkKey(byte[] messageContent,
            int networkKeyLengthBytes) {
        // Content must be exactly the network-number byte plus the key. For example,
        // SET_128BIT_NETWORK_KEY needs 1 + 16 = 17 bytes, and any other length, or null, throws.
        final int expectedSize = SIZE_NETWORK_NUMBER + networkKeyLengthBytes;

        if (messageContent == null || messageContent.length != expectedSize) {
            throw new IllegalArgumentException("Invalid message content size");
        }
        
        byte[] networkKey = new byte[networkKeyLengthBytes];
        System.arraycopy(messageContent, OFFSET_NETWORK_KEY, networkKey, 0,
                networkKeyLengthBytes);
        return networkKey;
    }
    
    protected static AntMessageFromHost createSetNetworkKeyMessage(
            MessageFromHostType mesgType,
            byte[] messageContent) {
        final SetNetworkKeyMessage setNetworkKeyMessage;
        // Each of the two supported types maps to a fixed key length, 8 or 16. Every other type
        // throws instead of returning null.
        switch (mesgType) {
            case SET_NETWORK_KEY:
                setNetworkKeyMessage = new SetShortNetworkKeyMessage(
                        getNetworkKey(messageContent, 8));
                break;
            case SET_128BIT_NETWORK_KEY:
                setNetworkKeyMessage = new SetLongNetworkKeyMessage(
                        getNetworkKey(messageContent, 16));
                break;
            default:
                throw new IllegalArgumentException("Message Type not a network key message");
        }

        return setNetworkKeyMessage;
    }

    @Override
    public String toString() {
        StringBuilder build = new StringBuilder(toStringHeader());
        build.append("\n  ");
        // Uses getRawNetworkKey, so the string is built from a copy of the key, shown in hex.
        build.append("Key=").append(MessageUtils.getHexString(getRawNetworkKey()));
        
        return build.toString();
    }
}
