package com.dsi.ant.message.fromhost;

import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.message.MessageUtils;

/**
 * Transmit Power sets the transmit power level for all channels within the stack.
 */
public final class TransmitPowerMessage extends AntMessageFromHost {
    
    //====================================================
    // Constants
    //====================================================
    
    public static final int MIN_TRANSMIT_POWER_LEVEL = 0;
    
    /** Offset of  the power transmission level. */
    public static final int OFFSET_TX_POWER = 1;
    /**
     * Content is OFFSET_TX_POWER + SIZE_TX_POWER = 2 bytes: a zero byte, then the level.
     */
    public static final int SIZE_TX_POWER = 1;

    /** Message type constant. */
    private static final MessageFromHostType MY_TYPE = MessageFromHostType.TRANSMIT_POWER;
    
    //====================================================
    // Instance Variables
    //====================================================
    /** Binary Value for setting the output. */
    private final int mOutputPowerLevelSetting;
    
    
    //====================================================
    // Constructors
    //====================================================
    
    /**
     * Creates a new instance of this message.
     *
     * @param outputPowerLevelSetting the transmit power level setting
     * @param capabilities capabilities providing the maximum allowed level
     */
    public TransmitPowerMessage(int outputPowerLevelSetting, Capabilities capabilities) {
        super();
        
        // Levels outside MIN_TRANSMIT_POWER_LEVEL to the capabilities' maximum are rejected.
        // capabilities must not be null, because it is dereferenced here.
        if(!MessageUtils.inRange(outputPowerLevelSetting,
                MIN_TRANSMIT_POWER_LEVEL,
                capabilities.getMaxOutputPowerLevelSetting()))
        {
            throw new IllegalArgumentException("Transmit power level setting is out of range.");
        }
        mOutputPowerLevelSetting = outputPowerLevelSetting;
    }
    
    /**
     * Rebuilds the message from received content, taking the level from the byte at
     * OFFSET_TX_POWER. No capabilities are checked on this path.
     */
    protected TransmitPowerMessage(byte[] rawMessageContent) {
        super();
        mOutputPowerLevelSetting = MessageUtils.numberFromByte(rawMessageContent,  OFFSET_TX_POWER);
    }
    
    /* (non-Javadoc)
     * @see com.dsi.ant.message.fromhost.AntMessageFromHost#getMessageContent(int, int)
     */
    @Override
    public byte[] getMessageContent(int channelNumber, int networkNumber) {
        byte messageContent[] = new byte[OFFSET_TX_POWER + SIZE_TX_POWER];
        // first byte is always zero
        MessageUtils.placeInArray(0L, messageContent, 1, 0);
        // The cast keeps only the low 8 bits of the level.
        MessageUtils.placeInArray((byte)mOutputPowerLevelSetting, messageContent,  OFFSET_TX_POWER);
        return messageContent;
    }

    /* (non-Javadoc)
     * @see com.dsi.ant.message.fromhost.AntMessageFromHost#getMessageType()
     */
    @Override
    public MessageFromHostType getMessageType() {
        return MY_TYPE;
    }

    @Override
    public String toString() {
        StringBuilder build = new StringBuilder(toStringHeader());
        build.append("\n  ");
        build.append("Transmit power setting=").append(mOutputPowerLevelSetting);
        
        return build.toString();
    }
}
