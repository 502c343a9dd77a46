/*
 * USB vendor and product identifier constants, grouped by vendor: each vendor ID is followed by
 * the product IDs listed under it. Product values repeat between vendors and even within one
 * vendor. Matching a device therefore needs both its vendor ID and its product ID, and a switch
 * over these constants cannot use two equal values as case labels.
 */
package com.alnolix.pclutilities;

public final class IngenicoUsbId {

	/**
	 * Sagem vendor ID; the product IDs down to the next vendor constant are listed under it.
	 */
	public static final int VENDOR_SAGEM = 0x079B;
	public static final int SAGEM_TELIUM = 0x0028;
	public static final int SAGEM_PPR30 = 0x0029;
	public static final int SAGEM_P30 = 0x006D;
	public static final int SAGEM_TELIUM_PASS = 0x006E;
	/**
	 * Same product value as INGENICO_LANE5000; only the vendor ID tells them apart.
	 */
	public static final int SAGEM_CAD30VR = 0x0081;
	/**
	 * Same product value as INGENICO_OPEN1xxx, which sits under the Ingenico vendor ID.
	 */
	public static final int SAGEM_ELC930 = 0x0088;
	public static final int SAGEM_CAD30UPP = 0x008C;
	public static final int SAGEM_PP30S = 0x008D;
	public static final int SAGEM_CAD30VT = 0x0090;
	public static final int SAGEM_CAD30USR = 0x009C;

	/**
	 * Ingenico vendor ID for the product IDs that follow, up to VENDOR_LANDI.
	 */
	public static final int VENDOR_INGENICO = 0x0b00;
	public static final int INGENICO_IUNUCI = 0x0050;
	public static final int INGENICO_IPP2xx = 0x0051;
	public static final int INGENICO_MOVE5000 = 0x0052;
	public static final int INGENICO_MOVE3500 = 0x0053;
	public static final int INGENICO_DESK3xxx = 0x0054;
	public static final int INGENICO_MOVE2500 = 0x0055;
	public static final int INGENICO_LANE7xxx = 0x0056;
	public static final int INGENICO_IST = 0x0057;
	public static final int INGENICO_IPP3xx = 0x0058;

	/**
	 * Values skip from 0x0058 to 0x0060 here, and this block stays in ascending hex order through
	 * INGENICO_DESK1700.
	 */
	public static final int INGENICO_IPP = 0x0060;
	public static final int INGENICO_ISC = 0x0061;
	public static final int INGENICO_ISC2xx = 0x0062;
	/**
	 * INGENICO_DESK3200 and INGENICO_ISC4xx hold the same value, so a check against either one
	 * matches both models.
	 */
	public static final int INGENICO_DESK3200 = 0x0063;
	public static final int INGENICO_ISC4xx = 0x0063;
	public static final int INGENICO_IWL = 0x0064;
	public static final int INGENICO_ICT = 0x0066;
	public static final int INGENICO_E532 = 0x0067;
	public static final int INGENICO_IPH = 0x0069;
	public static final int INGENICO_IRS1 = 0x006a;
	public static final int INGENICO_IRS2 = 0x006b;
	public static final int INGENICO_IRS3 = 0x006c;
	public static final int INGENICO_IUR250 = 0x006f;
	public static final int INGENICO_IUR255 = 0x007c;
	public static final int INGENICO_IUC150B = 0x007d;
	public static final int INGENICO_DESK5000 = 0x0080;
	public static final int INGENICO_LANE5000 = 0x0081;
	public static final int INGENICO_LANE8xxx = 0x0082;
	public static final int INGENICO_LINK2xxx = 0x0083;
	public static final int INGENICO_LANE3xxx = 0x0084;
	public static final int INGENICO_MOVE5000F = 0x0085;
	public static final int INGENICO_AXIUMD7 = 0x0086;
	public static final int INGENICO_DESK1500 = 0x0087;
	public static final int INGENICO_OPEN1xxx = 0x0088;
	public static final int INGENICO_AXIUMM7A = 0x0089;
	public static final int INGENICO_DESK1200 = 0x0095;
	public static final int INGENICO_SELFXXXX = 0x0096;
	public static final int INGENICO_SELF8000 = 0x0098;
	public static final int INGENICO_SELF7000 = 0x0099;
	public static final int INGENICO_LANE3600 = 0x00a2;
	public static final int INGENICO_DESK2600 = 0x00A3;
	public static final int INGENICO_LINK2600 = 0x00A4;
	public static final int INGENICO_DESK1700 = 0x00b0;

	/**
	 * Landi vendor ID for the remaining constants; several models have a separate _PROD product ID
	 * next to the plain one.
	 */
	public static final int VENDOR_LANDI = 0x26F1;
	public static final int LANDI_APOSA8_MTP = 0x56e2;
	public static final int LANDI_APOSA8_MTP_PROD = 0x56ed;
	public static final int LANDI_APOSA8_PTP = 0x56e4;
	public static final int LANDI_APOSA8_PTP_PROD = 0x56ee;
	public static final int LANDI_APOSA8_MASS_STORAGE = 0x56e6;
	public static final int LANDI_APOSA8_MASS_STORAGE_PROD = 0x56ef;

	/**
	 * DX8000 IDs come in Qualcomm and Unisoc pairs that differ only in the second hex digit from
	 * the right, c versus d. For example, 0x57c3 and 0x57d3 are the PTP pair, and 0x57cd and
	 * 0x57dd are the PTP _PROD pair.
	 */
	public static final int LANDI_DX8000_PTP_QUALCOMM = 0x57c3;
	public static final int LANDI_DX8000_PTP_UNISOC = 0x57d3;
	public static final int LANDI_DX8000_PTP_QUALCOMM_PROD = 0x57cd;
	public static final int LANDI_DX8000_PTP_UNISOC_PROD = 0x57dd;
	public static final int LANDI_DX8000_QUALCOMM = 0x57c4;
	public static final int LANDI_DX8000_UNISOC = 0x57d4;
	public static final int LANDI_DX8000_QUALCOMM_PROD = 0x57c5;
	public static final int LANDI_DX8000_UNISOC_PROD = 0x57d5;
	public static final int LANDI_DX8000_FILE_TRANSFER_QUALCOMM = 0x57c1;
	public static final int LANDI_DX8000_FILE_TRANSFER_UNISOC = 0x57d1;
	public static final int LANDI_DX8000_FILE_TRANSFER_QUALCOMM_PROD = 0x57cc;
	public static final int LANDI_DX8000_FILE_TRANSFER_UNISOC_PROD = 0x57dc;

	/**
	 * RX7000 product IDs form one contiguous run from 0x6060 to 0x6070, seventeen values with one
	 * per constant.
	 */
	public static final int LANDI_RX7000_MTP = 0x6060;
	public static final int LANDI_RX7000_MTP_ADB = 0x6061;
	public static final int LANDI_RX7000_PTP = 0x6062;
	public static final int LANDI_RX7000_PTP_ADB = 0x6063;
	public static final int LANDI_RX7000_ACM0_ADB = 0x6064;
	public static final int LANDI_RX7000_ACM0_EPAY_DL = 0x6065;
	public static final int LANDI_RX7000_MASS_STORAGE = 0x6066;
	public static final int LANDI_RX7000_MASS_STORAGE_ADB = 0x6067;
	public static final int LANDI_RX7000_RNDIS0_EPAY_DL = 0x6068;
	public static final int LANDI_RX7000_MTP_HID = 0x6069;
	public static final int LANDI_RX7000_RNDIS0 = 0x606A;
	public static final int LANDI_RX7000_RNDIS0_ADB = 0x606B;
	public static final int LANDI_RX7000_MTP_EPAY_DL = 0x606C;
	public static final int LANDI_RX7000_PTP_EPAY_DL = 0x606D;
	public static final int LANDI_RX7000_MASS_STORAGE_EPAY_DL = 0x606E;
	public static final int LANDI_RX7000_EPAY_DL = 0x606F;
	public static final int LANDI_RX7000_ADB = 0x6070;

}
