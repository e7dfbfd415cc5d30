package com.dsi.ant.message.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.message.AntMessage;

/**
 * Provides a Parcelable ANT message.
 * For more on Parcelables, {@see Parcelable} and {@see Parcel}
 */
public class AntMessageParcel extends AntMessage implements Parcelable {
   /**
    * Written first in every parcel; readFromParcel reads this value and discards it.
    */
   private static final int PARCEL_VERSION_INITIAL = 1;

   protected int mMessageId;
   protected byte[] mMessageContent;

   public AntMessageParcel() {
      mMessageId = 0;
      // A one-byte array rather than null, so writeToParcel can read its length on a fresh
      // instance.
      mMessageContent = new byte[]{0};
   }
   
   public AntMessageParcel(int messageId, byte[] mesgData) {
      mMessageId = messageId;
      // The array is stored by reference, so later changes by the caller show through.
      mMessageContent = mesgData;
   }
   
   public AntMessageParcel(AntMessage antMessage) {
      this(antMessage.getMessageId(), antMessage.getMessageContent());
   }

   /**
    * A null parcel leaves the fields at their Java defaults: 0 and a null content array.
    */
   public AntMessageParcel(Parcel parcel) {
      readFromParcel(parcel);
   }
   
   @Override
   public int getMessageId() {
      return mMessageId;
   }

   @Override
   public byte[] getMessageContent() {
      return mMessageContent;
   }
   
   public void setMessageId(int mesgId){
      mMessageId = mesgId;
   }
   
   public void setMessageContent(byte[] mesgData){
      mMessageContent = mesgData;
   }
   
   //How each object handles objects in its fields that implement Parcelable
   // i.e. (objects containing FileDescriptors) 
   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * Stores the object's content to a {@link Parcel}
    * @param out the {@link Parcel} to write the object's data to
    * @param flags the specifics of how the object should be written
    */
   @Override
   public void writeToParcel(Parcel out, int flags) {
      // The order of fields here must match readFromParcel exactly. The length goes ahead of the
      // array so the reader can cross-check it.
      out.writeInt(PARCEL_VERSION_INITIAL);     // 4 bytes
      // mMessageContent must be non-null here, or this line throws NullPointerException.
      out.writeInt(mMessageContent.length);     // 4 bytes
      out.writeInt(mMessageId);                 // 4 bytes
      out.writeByteArray(mMessageContent);      // #message content + 4 bytes for array size
   }

   /**
    * Initializes the object reading in its values from the parcel p. Note: How much and
    * in what order the data written for this object has to match when reading is done
    * from a parcel. 
    * @param p Parcel to read object data from
    */
   public void readFromParcel(Parcel p) {
      if(p != null) {
         // parcel version, currently not checked
         p.readInt();
         int length = p.readInt();
         mMessageId = p.readInt();
         byte[] content = p.createByteArray();
         // Rejects a missing array, or one whose size differs from the length written ahead of it.
         if (content == null || content.length != length) {
            throw new RuntimeException("bad array lengths");
         }
         mMessageContent = content;
      }
   }
   
   /**
    * Creates a Parcelable.Creator for the object which is AntMessageParcel.
    */
   public static final Parcelable.Creator<AntMessageParcel> CREATOR = new Parcelable.Creator<AntMessageParcel>(){

       /**
        * Creates a new instance of the Parcelable class, instantiating it from the given Parcel whose data had
        * previously been written by the Parcelable.writeToParcel() method
        * 
        * @param source The Parcel to read the instance from
        * @return The created instance
        */
         @Override
         public AntMessageParcel createFromParcel(Parcel source) {
             return new AntMessageParcel(source);
         }

         /**
          * Creates a new array of the Parcelable class
          */
         @Override
         public AntMessageParcel[] newArray(int size) {
             return new AntMessageParcel[size];
         }
         
         
   };
   
}
