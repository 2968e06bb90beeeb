/*
 * Defines Bluetooth service UUIDs as ParcelUuid constants, groups them into one HashSet per
 * profile family, and maps a UUID to the integer id that ProfileNames.profileName turns into a
 * label. Data moves one way: the constants are parsed, the sets are built from them during static
 * initialization, and getProfileId then probes the sets in a fixed order until one contains its
 * argument. Every field is static, so there is no per-instance state. The sets are only read by
 * getProfileId after class initialization has finished.
 */
package mag.com.huawei.headset.profile;

import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Final, with only static members. Fields are assigned in textual order when the class is first
 * used, which is why each set below must come after every constant it lists.
 */
public final class ServiceUuids {

    /**
     * ParcelUuid.fromString delegates to UUID.fromString, which throws IllegalArgumentException on
     * a malformed string. Here that would happen during static initialization, so the class would
     * fail to load and later uses of ServiceUuids would throw NoClassDefFoundError.
     */
    public static final ParcelUuid advancedAudioDistribution =
            ParcelUuid.fromString("0000110D-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid audioSink = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid audioSource = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid avrcpController = ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid avrcpTarget = ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid basicPrinting = ParcelUuid.fromString("00001122-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid objectPush = ParcelUuid.fromString("00001105-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid videoSink =
            ParcelUuid.fromString("00001304-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid videoDistribution = ParcelUuid.fromString("00001305-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid videoSource
            = ParcelUuid.fromString("00001303-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid dialupNetworking = ParcelUuid.fromString("00001103-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid directPrinting = ParcelUuid.fromString("00001118-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid directPrintingReferenceObjects = ParcelUuid.fromString("00001120-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid groupNetwork = ParcelUuid.fromString("00001117-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid handsFree = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");// HFP
    public static final ParcelUuid handsFreeAudioGateway
            = ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");// Handsfree Audio Gateway
    public static final ParcelUuid headset = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid headsetAudioGateway
            = ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");// Headset Audio Gateway
    public static final ParcelUuid imaging = ParcelUuid.fromString("0000111A-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid imagingAutomaticArchive = ParcelUuid.fromString("0000111C-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid imagingReferencedObjects = ParcelUuid.fromString("0000111D-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid imagingResponder = ParcelUuid.fromString("0000111B-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid irmcSync = ParcelUuid.fromString("00001104-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid irmcSyncCommand = ParcelUuid.fromString("00001107-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid messageAccessProfile = ParcelUuid.fromString("00001134-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid messageAccessServer = ParcelUuid.fromString("00001132-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid messageNotificationServer = ParcelUuid.fromString("00001133-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid networkAccess = ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");// PAN
    public static final ParcelUuid fileTransfer = ParcelUuid.fromString("00001106-0000-1000-8000-00805F9B34FB");// FTP
    public static final ParcelUuid personalNetworkUser = ParcelUuid.fromString("00001115-0000-1000-8000-00805F9B34FB");

    /**
     * Each set copies its array through Arrays.asList into a HashSet, so lookups rely on
     * ParcelUuid equality and hashing rather than identity, and a separately parsed ParcelUuid
     * with the same value still matches. The constants a set lists must be declared above it
     * because of textual initialization order.
     */
    public static HashSet<ParcelUuid> dialupSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              dialupNetworking
            }));

    /**
     * Both UUIDs in this set map to id 10, so getProfileId cannot tell them apart.
     */
    public static HashSet<ParcelUuid> handsFreeSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              handsFree, handsFreeAudioGateway
            }));

    public static HashSet<ParcelUuid> headsetSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              headset, headsetAudioGateway
            }));

    public static HashSet<ParcelUuid> messageAccessSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              messageAccessServer, messageNotificationServer, messageAccessProfile
            }));

    public static HashSet<ParcelUuid> networkSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              groupNetwork, personalNetworkUser, networkAccess
            }));

    public static HashSet<ParcelUuid> objectPushSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              objectPush
            }));

    /**
     * These constants come after most sets but before serialPortSet, printingSet, phonebookSet and
     * simAccessSet, the sets that use them. Moving one below the set that lists it would break the
     * initialization order.
     */
    public static final ParcelUuid phonebookAccessClient = ParcelUuid.fromString("0000112E-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid phonebookAccessServer = ParcelUuid.fromString("0000112F-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid serialPort = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid phonebookAccess = ParcelUuid.fromString("00001130-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid reflectedUi = ParcelUuid.fromString("00001121-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid simAccess = ParcelUuid.fromString("0000112D-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid printingStatus = ParcelUuid.fromString("00001123-0000-1000-8000-00805F9B34FB");

    public static HashSet<ParcelUuid> serialPortSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
                serialPort
            }));

    /**
     * HashSet keeps one copy of the repeated directPrinting entry, so this set holds five UUIDs.
     */
    public static HashSet<ParcelUuid> printingSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
                printingStatus, directPrintingReferenceObjects, reflectedUi, basicPrinting, directPrinting, directPrinting
            }));

    /**
     * Three UUIDs map to id 1, and getProfileId tests this set first.
     */
    public static HashSet<ParcelUuid> audioSet =
            new HashSet<ParcelUuid>(Arrays.asList(new ParcelUuid[] {
                audioSource, audioSink, advancedAudioDistribution
            }));

    public static HashSet<ParcelUuid> remoteControlSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              avrcpTarget, avrcpController
            }));
    public static HashSet<ParcelUuid> imagingSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              imaging, imagingResponder, imagingAutomaticArchive, imagingReferencedObjects
            }));
    /**
     * getProfileId tests videoSet last, so a video UUID goes through fifteen other lookups before
     * 24 is returned.
     */
    public static HashSet<ParcelUuid> videoSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
                  videoSource, videoSink, videoDistribution
            }));
    public static HashSet<ParcelUuid> fileTransferSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              fileTransfer
            }));
    /**
     * Both of its UUIDs map to id 23; this is the set checked just before videoSet.
     */
    public static HashSet<ParcelUuid> syncSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
             irmcSync, irmcSyncCommand
            }));

    // Returned ids are the ones named by ProfileNames.profileName.
    public static int getProfileId(Parcelable parcelable){
        // Tests the sets in order and returns the id of the first one containing the argument. No
        // UUID is listed in two sets, so the order does not change results now, but it would
        // decide the winner if one were added to two sets. Containment uses equals, so null or
        // another Parcelable type matches nothing and ends at -1. Example: handsFreeAudioGateway
        // misses the six earlier sets, is found in handsFreeSet and returns 10.
        if (audioSet.contains(parcelable)) {
            return 1;
        } else if (remoteControlSet.contains(parcelable)) {
            return 2;
        } else if (imagingSet.contains(parcelable)) {
            return 3;
        } else if (printingSet.contains(parcelable)) {
            return 4;
        } else if (dialupSet.contains(parcelable)) {
            return 6;
        } else if (fileTransferSet.contains(parcelable)) {
            return 7;
        } else if (handsFreeSet.contains(parcelable)) {
            return 10;
        } else if (headsetSet.contains(parcelable)) {
            return 13;
        } else if (messageAccessSet.contains(parcelable)) {
            return 15;
        } else if (objectPushSet.contains(parcelable)) {
            return 17;
        } else if (phonebookSet.contains(parcelable)) {
            return 18;
        } else if (networkSet.contains(parcelable)) {
            return 19;
        } else if (simAccessSet.contains(parcelable)) {
            return 20;
        } else if (serialPortSet.contains(parcelable)) {
            return 22;
        } else if (syncSet.contains(parcelable)) {
            return 23;
        } else if (videoSet.contains(parcelable)) {
            return 24;
        } else {
            // Reached for any UUID in no set, including those parsed in the trailing static block;
            // ProfileNames.profileName turns this -1 into null.
            return -1;
        }
    }

    public static HashSet<ParcelUuid> phonebookSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
              phonebookAccess, phonebookAccessServer, phonebookAccessClient
            }));

    /**
     * Holds one UUID, so only simAccess maps to id 20. Like phonebookSet, it is declared after
     * getProfileId, which reads it only once initialization is done.
     */
    public static HashSet<ParcelUuid> simAccessSet = new HashSet<ParcelUuid>(
            Arrays.asList(new ParcelUuid[] {
                simAccess
            }));

    // Further service UUIDs that are parsed but not kept.
    static {
        // The results are discarded, so none of these UUIDs is in any set and getProfileId returns
        // -1 for each. Each string is still parsed at class load, so a malformed one here would
        // fail initialization just like a bad constant above.
        ParcelUuid.fromString("0000112C-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000000f-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001001-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001128-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001109-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001301-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001300-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001302-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001111-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001203-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001202-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001201-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001204-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001126-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001127-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001125-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001124-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001110-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001102-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001200-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001002-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001119-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001000-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000112A-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000112B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001206-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001205-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110F-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001129-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001113-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a");
        ParcelUuid.fromString("00001114-0000-1000-8000-00805F9B34FB");
    }

}
