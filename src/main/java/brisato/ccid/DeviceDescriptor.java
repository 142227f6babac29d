/*
 * Parses a smart card ATR into its interface bytes and checks whether a USB reader is a known
 * model. load copies the ATR, walks the flag bytes with decodeFlags and a shared offset, then
 * builds a hex dump; getData and getHexDump return results only after a load has parsed data, and
 * reset clears them. verifyDevice, verifyClock and verifyRate issue device-to-host control reads
 * through HardwareInterface.usbCtrl and compare the replies byte by byte with fixed tables,
 * logging the first mismatch through Debug.
 */
package brisato.ccid;

import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

/**
 * Holds a copy of a card's ATR, the interface bytes TA1 to TD3 decoded from it, and a hex dump of
 * the bytes.
 */
public class DeviceDescriptor {
	/**
	 * Set by load to the copied length; reset leaves it unchanged.
	 */
	private int dataLength;
	private byte[] data;
	private String hexDump;
	/**
	 * Set by load from bit 0 of td1.
	 */
	public byte protocol;
	private byte  header0;
	private byte header1;
	private byte ta1;
	private byte tb1;
	public byte  tc1;
	private byte td1;
	private byte ta2;
	private byte tb2;
	public byte tc2;
	private byte td2;
	public byte ta3;
	public byte tb3;
	private byte tc3;
	private byte td3;
	/**
	 * load always sets this to 0.
	 */
	public byte cfgM;

	// reads the clock setting from the reader and compares it with the expected bytes
	private static boolean verifyClock(HardwareInterface hi){
		// Only these four bytes are compared against the reply.
		byte[] freqCnt={(byte)0x74, (byte)0xe, (byte)0, (byte)0};
		byte[] data = new byte[255];

		// One-element array holding the requested transfer length, set to 4 below.
		int[] dataLen = new int[1];

		boolean rtVal = true;
		dataLen[0] = 4;
		boolean b = false;
		// Only a USB interface issues the request; any other hardware type is logged and leaves b
		// false, so the check fails.
		switch(hi.getHWType()){
			case eUSB:
				b = hi.usbCtrl(data, 0xA1, 2, 0, 0, dataLen);
				break;
			default:
				Debug.recErrString((byte) 18, Debug._LINE_(), hi.getHWType().toString());
		}
		// Stops at the first differing byte, logging its index and received value; a failed
		// transfer also returns false.
		if (b){
			for(int idx=0; idx<4; idx++) {
				if(data[idx]!=freqCnt[idx]){
					Debug.recErrString((byte) 18, Debug._LINE_(), Integer.toString(idx), Integer.toHexString(((int) data[idx]) & 0xff));
					rtVal =  false;
					break;
				}
			}
		}else{
			rtVal =  false;
		}
		return rtVal;
	}

	// reads the data rate table from the reader and compares it with the expected bytes
	private static boolean verifyRate(HardwareInterface hi){
		// The table below holds 53 groups of four bytes, 212 in all, so the loop covers all of it.
		int validByteCount=212;
		byte[] dataRate={
		(byte)(0xf),( byte)(0x7),( byte)(0x0),( byte)(0x0),
		(byte)(0xc5),( byte)(0x7),( byte)(0x0),( byte)(0x0),
		(byte)(0x69),( byte)(0x9),( byte)(0x0),( byte)(0x0),
		(byte)(0xb7),( byte)(0x9),( byte)(0x0),( byte)(0x0),
		(byte)(0xf3), (byte)(0xc), (byte)(0x0), (byte)(0x0), // 0	
		(byte)(0x1d),(byte)(0xe),(byte)(0x0),(byte)(0x0),
		(byte)(0x8a),(byte)(0xf),(byte)(0x0),(byte)(0x0),
		(byte)(0xd2),(byte)(0x12),(byte)(0x0),(byte)(0x0),
		(byte)(0x6d),(byte)(0x13),(byte)(0x0),(byte)(0x0),
		(byte)(0xe7),(byte)(0x19),(byte)(0x0),(byte)(0x0),
		(byte)(0x3b),(byte)(0x1c),(byte)(0x0),(byte)(0x0),
		(byte)(0x15),(byte)(0x1f),(byte)(0x0),(byte)(0x0),
		(byte)(0xa3),(byte)(0x25),(byte)(0x0),(byte)(0x0),
		(byte)(0xda),(byte)(0x26),(byte)(0x0),(byte)(0x0),
		(byte)(0xce),(byte)(0x33),(byte)(0x0),(byte)(0x0), // 1
		(byte)(0x75),(byte)(0x38),(byte)(0x0),(byte)(0x0),
		(byte)(0x2a),(byte)(0x3e),(byte)(0x0),(byte)(0x0),
		(byte)(0x47),(byte)(0x4b),(byte)(0x0),(byte)(0x0),
		(byte)(0xb4),(byte)(0x4d),(byte)(0x0),(byte)(0x0),
		(byte)(0xb0),(byte)(0x54),(byte)(0x0),(byte)(0x0),
		(byte)(0x3f),(byte)(0x5d),(byte)(0x0),(byte)(0x0),
		(byte)(0x9b),(byte)(0x67),(byte)(0x0),(byte)(0x0),
		(byte)(0xea),(byte)(0x70),(byte)(0x0),(byte)(0x0),
		(byte)(0x8f),(byte)(0x74),(byte)(0x0),(byte)(0x0),
		(byte)(0x54),(byte)(0x7c),(byte)(0x0),(byte)(0x0), // 2
		(byte)(0x25),(byte)(0x8d),(byte)(0x0),(byte)(0x0),
		(byte)(0x8e),(byte)(0x96),(byte)(0x0),(byte)(0x0),
		(byte)(0x69),(byte)(0x9b),(byte)(0x0),(byte)(0x0),
		(byte)(0x5f),(byte)(0xa9),(byte)(0x0),(byte)(0x0),
		(byte)(0x31),(byte)(0xbc),(byte)(0x0),(byte)(0x0),
		(byte)(0x43),(byte)(0xc2),(byte)(0x0),(byte)(0x0),
		(byte)(0x37),(byte)(0xcf),(byte)(0x0),(byte)(0x0),
		(byte)(0xd5),(byte)(0xe1),(byte)(0x0),(byte)(0x0),
		(byte)(0x1d),(byte)(0xe9),(byte)(0x0),(byte)(0x0),
		(byte)(0xa8),(byte)(0xf8),(byte)(0x0),(byte)(0x0),	//3	
		(byte)(0x4),(byte)(0x3),(byte)(0x1),(byte)(0x0),
		(byte)(0x4a),(byte)(0x1a),(byte)(0x1),(byte)(0x0),
		(byte)(0x1b),(byte)(0x2d),(byte)(0x1),(byte)(0x0),
		(byte)(0xd2),(byte)(0x36),(byte)(0x1),(byte)(0x0),
		(byte)(0xbf),(byte)(0x52),(byte)(0x1),(byte)(0x0),
		(byte)(0x62),(byte)(0x78),(byte)(0x1),(byte)(0x0),
		(byte)(0x86),(byte)(0x84),(byte)(0x1),(byte)(0x0),
		(byte)(0x6d),(byte)(0x9e),(byte)(0x1),(byte)(0x0),
		(byte)(0xa9),(byte)(0xc3),(byte)(0x1),(byte)(0x0),
		(byte)(0x3b),(byte)(0xd2),(byte)(0x1),(byte)(0x0),	//4	
		(byte)(0x8),(byte)(0x6),(byte)(0x2),(byte)(0x0),
		(byte)(0x93),(byte)(0x34),(byte)(0x2),(byte)(0x0),
		(byte)(0x37),(byte)(0x5a),(byte)(0x2),(byte)(0x0),
		(byte)(0xa4),(byte)(0x6d),(byte)(0x2),(byte)(0x0),
		(byte)(0xd),(byte)(0x9),(byte)(0x3),(byte)(0x0),
		(byte)(0xda),(byte)(0x3c),(byte)(0x3),(byte)(0x0),
		(byte)(0x52),(byte)(0x87),(byte)(0x3),(byte)(0x0),
		(byte)(0x48),(byte)(0xdb),(byte)(0x4),(byte)(0x0)
		};
		// 255 bytes leaves room for the 212-byte reply.
		byte[] data = new byte[255];
		int[] dataLen = new int[1];

		boolean rtVal = true;
		dataLen[0] = 212;
		boolean b = false;
		switch(hi.getHWType()){
			case eUSB:
				b = hi.usbCtrl(data, 0xA1, 3, 0, 0, dataLen);
				break;
			default:
				Debug.recErrString((byte) 18, Debug._LINE_(), hi.getHWType().toString());
		}
		if (b){
			for(int idx=0; idx<validByteCount; idx++) {
				if(data[idx]!=dataRate[idx]){
					Debug.recErrString((byte) 18, Debug._LINE_(), Integer.toString(idx), Integer.toHexString(((int) data[idx]) & 0xff));
					rtVal =  false;
					break;
				}
			}
		}else{
			rtVal =  false;
		}
		return rtVal;

	}

	/**
	 * Returns the internal array itself rather than a copy, so callers can change the stored ATR.
	 */
	public byte[] getData(){
		if(!parsed)
			return null;
		return data;
	}
	public String getHexDump(){
		if(!parsed)
			return null;
		return hexDump;
	}
	/**
	 * True only after a load with a nonzero length, and false again after reset.
	 */
	private boolean parsed = false;
	/**
	 * A len of 0 returns at once and keeps any earlier data. Otherwise data must hold at least len
	 * bytes for the copy, and len must be at least 2 because header1 is read from index 1.
	 */
	public void load(byte[] data, int len){
		if(len==0){
			return;
		}
		this.data=new byte[len];
		this.dataLength=len;
		System.arraycopy(data, 0, this.data, 0, len);
		//parse and store in format
		if(this.data != null && dataLength != 0){
			// Single-element arrays let decodeFlags hand back four bytes and advance offset in
			// place.
			byte[] A = new byte[1];
			byte[] B = new byte[1];
			byte[] C = new byte[1];
			byte[] D = new byte[1];
			int[] offset = new int[1];

			header0 = this.data[0];
			header1 = this.data[1];
			offset[0] = 2;
			// The high bits of header1 choose which of ta1 to td1 follow from offset 2. For
			// example, header1 0x90 reads data[2] into ta1 and data[3] into td1, which leaves
			// offset at 4.
			decodeFlags(header1, A, B, C, D, offset);
			ta1 = A[0];
			tb1 = B[0];
			tc1 = C[0];
			td1 = D[0];
			// protocol is bit 0 of td1: 0 for T=0, 1 for T=1. It is 0 when header1 (T0) has no 0x80
			// bit and td1 is therefore absent.
			protocol = (byte) (td1 & 1);

			// td1 is also the flag byte for the second group, and td2 for the third. offset
			// carries over between calls, so these three decodes must stay in this order.
			decodeFlags(td1, A, B, C, D, offset);
			ta2 = A[0];
			tb2 = B[0];
			tc2 = C[0];
			td2 = D[0];

			decodeFlags(td2, A, B, C, D, offset);
			ta3 = A[0];
			tb3 = B[0];
			tc3 = C[0];
			td3 = D[0];
			cfgM = 0;
			parsed = true;
		}

		//collect data
		hexDump = "";
		String brief="";
		// Reads from the parameter array, which holds the same first len bytes as this.data.
		for(int idx=0; idx<len; idx++) {
			StringBuilder hex = new StringBuilder(Integer.toHexString(((int)data[idx])&0xff));
			if(hex.length() == 1 ){
				hex.insert(0, "0");
			}
			// At idx 16, 32 and so on, the finished run of 16 is moved into hexDump; the check
			// after the loop appends the last, partial run.
			if(idx%16==0 && brief != ""){
				hexDump = hexDump + brief;
				brief = "";
			}
			brief += hex.toString().toUpperCase() + " ";
		}
		if(brief != ""){
			hexDump = hexDump + brief;
		}
	}

	/**
	 * Resets all four outputs so that any byte whose flag bit is clear reads as 0.
	 */
	private static void clearOutputs(byte[] A, byte[] B, byte[] C, byte[] D){
		A[0]=0;
		B[0]=0;
		C[0]=0;
		D[0]=0;
	}
	// each of the high four bits of flags marks one following byte present in data
	private void decodeFlags(byte flags, byte[] A, byte[] B, byte[] C, byte[] D, int[] offset){
		clearOutputs(A, B, C, D);
		if((flags&(byte)0x10)!= 0){
			A[0] = data[offset[0]];
			offset[0]++;
		}
		if((flags&(byte)0x20)!= 0){
			B[0] = data[offset[0]];
			offset[0]++;
		}
		if((flags&(byte)0x40)!= 0){
			C[0] = data[offset[0]];
			offset[0]++;
		}
		if((flags&(byte)0x80)!= 0){
			D[0] = data[offset[0]];
			offset[0]++;
		}
	}
	/**
	 * Only data, hexDump and parsed are cleared. The interface bytes and dataLength keep their last
	 * values.
	 */
	public void reset(){
		parsed = false;
		data=null;
		hexDump=null;
	}
	/**
	 * Chooses a check by product id. A matching probe returns true at once; only 0x9520 falls back
	 * to a descriptor, clock and rate comparison, and an unknown id returns false.
	 */
	protected static boolean verifyDevice(HardwareInterface hi, int pid){
		boolean rtVal = true;
		switch(pid){
			case 0x9520:
				if(Probe9520.matches(hi)==true){
					return rtVal;
				}
				//------------check descriptor-------------------------------------------
				byte[] descriptor = {
					(byte)(0x9), (byte)(0x2), (byte)(0x5D), (byte)(0x0), (byte)(0x1), (byte)(0x1), (byte)(0x0), (byte)(0x80), (byte)(0x19), (byte)(0x9), (byte)(0x4), 
					(byte)(0x0), (byte)(0x0), (byte)(0x3), (byte)(0xB), (byte)(0x0), (byte)(0x0), (byte)(0x0), (byte)(0x36), (byte)(0x21), (byte)(0x0), (byte)(0x1), 
					(byte)(0x0), (byte)(0x3), (byte)(0x3), (byte)(0x0), (byte)(0x0), (byte)(0x0), (byte)(0x74), (byte)(0xe), (byte)(0x0), (byte)(0x0), (byte)(0x74), 
					(byte)(0xe), (byte)(0x0), (byte)(0x0), (byte)(0x1), (byte)(0xDA), (byte)(0x26), (byte)(0x0), (byte)(0x0), (byte)(0x48), (byte)(0xDB), (byte)(0x4), 
					(byte)(0x0), (byte)(0x35), (byte)(0xFE), (byte)(0x0), (byte)(0x0), (byte)(0x0), (byte)(0x7), (byte)(0x0), (byte)(0x0), (byte)(0x0), (byte)(0x0),
					(byte)(0x0), (byte)(0x0), (byte)(0x0), (byte)(0xBE), (byte)(0x4), (byte)(0x2), (byte)(0x0), (byte)(0xF), (byte)(0x1), (byte)(0x0), (byte)(0x0), 
					(byte)(0xFF), (byte)(0xFF), (byte)(0x0), (byte)(0x0), (byte)(0x0), (byte)(0x1), (byte)(0x7), (byte)(0x5), (byte)(0x81), (byte)(0x3), (byte)(0x4), 
					(byte)(0x0), (byte)(0x20), (byte)(0x7), (byte)(0x5), (byte)(0x2), (byte)(0x2), (byte)(0x10), (byte)(0x0), (byte)(0x0), (byte)(0x7), (byte)(0x5), 
					(byte)(0x83), (byte)(0x2), (byte)(0x10), (byte)(0x0), (byte)(0x0)
				};
				byte[] data = new byte[255];
				int[] dataLen = new int[1];
				//---------read descriptor----------
				boolean rtVal1 = true;
				// Requests exactly as many bytes as the reference table holds.
				dataLen[0] = descriptor.length;
				boolean b = false;
				switch(hi.getHWType()){
					case eUSB:
						// Passes a standard request type with value 0x200 and index 0. The reply
						// must match the reference table byte for byte.
						b = hi.usbCtrl(data, 0x80, 6, 0x200, 0x0, dataLen);
						break;
					default:
						Debug.recErrString((byte) 18, Debug._LINE_(), hi.getHWType().toString());
				}
				if (b){
					for(int idx=0; idx<descriptor.length; idx++) {
						if(data[idx]!=descriptor[idx]){
							Debug.recErrString((byte) 18, Debug._LINE_(), Integer.toString(idx), Integer.toHexString(((int) data[idx]) & 0xff));
							rtVal1 =  false;
							break;
						}
					}
				}else{
					rtVal1 =  false;
				}
				//----------read clock and rate only while everything before matched----------------
				return (rtVal1&&verifyClock(hi)&&verifyRate(hi));

			case 0x9522:
				if(Probe9522.matches(hi)==true){
					return rtVal;
				}
				return false;
			case 0x9525:
				if(Probe9525.matches(hi)==true){
					return rtVal;
				}
				return false;
			case 0x9526:
				if(Probe9526.matches(hi)==true){
					return rtVal;
				}
				return false;
			default:
				return false;
		}


	}


}
