/*
 * Turns a numeric profile id into a readable Bluetooth profile label with a single switch, and
 * holds no state of its own. Ids 1 through 24 each get a fixed label, -1 gets null, and every
 * other id gets an error label. ServiceUuids.getProfileId produces these ids, but it never returns
 * 5, 8, 9, 11, 12, 14, 16 or 21. Those labels are reached only when a caller passes such an id
 * directly.
 */
package mag.com.huawei.headset.profile;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The Class ProfileNames.
 */
public class ProfileNames {
	
	/**
	 * Profile name.
	 *
	 * @param profileId the profile id
	 * @return the string
	 */
	public static String profileName(int profileId) {
		
    	// Starts as null, but every branch of the switch assigns it, so the returned value comes
    	// only from the matched case.
    	String name = null;
		switch (profileId) {
		// Java checks every case label before falling back to default, so putting default first
		// changes nothing. For example, 25 or 0 match no case and get this label, while 10 still
		// reaches the Hands-Free case.
		default:
			name = "Wrong Profile Name";
			break;

		// Minus one is what ServiceUuids.getProfileId returns for an unmatched UUID, so an unknown
		// service gives null here rather than the error label, and callers must handle a null
		// result.
		case -1:
				name = null;
			break;

		case 1:
			name = "Advanced Audio Distribution (A2DP)";
			break;
		case 2:
			name = "Audio/Video Remote Control (AVRCP)";
			break;

		case 3:
			name = "Basic Imaging (BIP)";
			break;

		case 4:
			name = "Basic Printing";
			break;

		case 5:
			name = "Device Identification (DI)";
			break;

		case 6:
			name = "Dial-Up Network (DUN)";
			break;

		case 7:
			name = "File Transfer (FTP)";
			break;

		case 8:
			name = "Generic Audio/Video Distribution (GAVDP)";
			break;

		case 9:
			name = "Generic Object (GOEP)";
			break;

		case 10:
			name = "Hands-Free (HFP)";
			break;

		case 11:
			name = "Hard Copy Cable Replacement (HCRP)";
			break;

		case 12:
			name = "Health Device (HDP)";
			break;

		case 13:
			name = "Headset (HSP)";
			break;

		case 14:
			name = "Human Interface Device (HID)";
			break;

		case 15:
			name = "Message Access (MAP)";
			break;

		case 16:
			name = "Multi Specification (MPS)";
			break;

		case 17:
			name = "Object Push (OPP)";
			break;

		case 18:
			name = "Phone Book Access (PBAP)";
			break;

		case 19:
			name = "Personal Area Network (PAN)";
			break;

		case 20:
			name = "SIM Access (SAP)";
			break;

		case 21:
			name = "Service Discovery Application (SDAP)";
			break;

		case 22:
			name = "Serial Port (SPP)";
			break;

		case 23:
			name = "Synchronization (SYNC)";
			break;

		case 24:
			name = "Video Distribution (VDP)";
			break;
		}

		// Null only for -1; every other input returns a non-null string.
		return name;
	}

	static {
		HashSet<Integer> usageArray = null;

		Integer[] array = new Integer[] { 112, 113, 115 };
		usageArray = new HashSet(Arrays.asList(array));

		Integer[] array2 = new Integer[] { 114, 116 };
		usageArray = new HashSet(Arrays.asList(array2));

		Integer[] array3 = new Integer[] { 128, 129, 130, 131};
		usageArray = new HashSet(Arrays.asList(array3));

				Integer[] array4 = new Integer[] { 126, 126, 134, 135, 136, 137 };
		usageArray = new HashSet(Arrays.asList(array4));

				Integer[] array5 = new Integer[] { 105 };
		usageArray = new HashSet(Arrays.asList(array5));

		Integer[] array6 = new Integer[] { 108 };
		usageArray = new HashSet(Arrays.asList(array6));

				Integer[] array7 = new Integer[] { 132, 133 };
		usageArray = new HashSet(Arrays.asList(array7));

				Integer[] array8 = new Integer[] { 110, 120 };
		usageArray = new HashSet(Arrays.asList(array8));

				Integer[] array9 = new Integer[] { 164, 165, 166 };
		usageArray = new HashSet(Arrays.asList(array9));

				Integer[] array10 = new Integer[] { 107 };
		usageArray = new HashSet(Arrays.asList(array10));

				Integer[] array11 = new Integer[] { 150, 149, 148 };
		usageArray = new HashSet(Arrays.asList(array11));

				Integer[] array12 = new Integer[] { 125, 123, 124 };
		usageArray = new HashSet(Arrays.asList(array12));

				Integer[] array13 = new Integer[] { 147 };
		usageArray = new HashSet(Arrays.asList(array13));

				Integer[] array14 = new Integer[] { 103 };
		usageArray = new HashSet(Arrays.asList(array14));

				Integer[] array15 = new Integer[] { 106, 109 };
		usageArray = new HashSet(Arrays.asList(array15));

				Integer[] array16 = new Integer[] { 161, 162, 163 };
		usageArray = new HashSet(Arrays.asList(array16));
	}

}
