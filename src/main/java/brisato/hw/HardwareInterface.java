package brisato.hw;

import brisato.debug.AlDebug;
import brisato.debug.Debug;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HardwareInterface
{
	//=============usb device parameter ======
	private Object mDevObject;
	
	private UsbManager mManager;
	private UsbInterface mInterface;
	private UsbDeviceConnection mDevConn;
	private UsbEndpoint mEndPointOut;
	private UsbEndpoint mEndPointIn;
	private UsbEndpoint mEndPointInt;
	
	private boolean m_bOpened;

	private HWType m_eHWType;
	
	private Lock m_synLock;
	private AlDebug mPriObj;
	private Context m_appCtx;
	
	private boolean m_InitOk;
	
	// Standard request and descriptor type, which android.hardware.usb.UsbConstants does not name.
	private static final int USB_REQ_GET_DESCRIPTOR = 0x06;
	private static final int USB_DT_STRING = 0x03;
	
	static 
	{
        // Provides the native ClearHalt and Reset methods; the class cannot load without this
        // library.
        System.loadLibrary("AlUSB");
    }
	
    /**
     * The context must be stored before initialize, because initDebug only creates mPriObj when a
     * context is set.
     */
    public HardwareInterface( HWType eHWType, Context appContext )
    {
    	setAppContext(appContext);
    	initialize( eHWType );
    }
	
	/**
	 * Without a context no AlDebug object is created.
	 */
	public HardwareInterface( HWType eHWType )
    {
		initialize( eHWType );
    }

	private void initialize( HWType eHWType )
	{
		resetFields();
		initDebug();
		setHWType(eHWType);
		
		m_InitOk = false;
		m_synLock = new ReentrantLock();
	}
	
	/**
	 * Any count other than exactly 1, including 0, counts as multiple.
	 */
	private static boolean hasMultipleInterfaces(UsbDevice Device) 
	{
		boolean  bHas2Interfaces;
        int iTotalInterfaceCount = Device.getInterfaceCount();
        if (iTotalInterfaceCount == 1)
        	bHas2Interfaces = false;
        else
        	bHas2Interfaces = true;
        
        return bHas2Interfaces;
    }
	
	private UsbInterface findInterface(UsbDevice Device, byte bInterfaceId ) throws ReaderHwException
	{
		int iTotalInterfaceCount = Device.getInterfaceCount();
		Debug.recErrString((byte) 0, Debug._LINE_(), iTotalInterfaceCount);
		
		// bInterfaceId must be below the interface count, otherwise this throws.
		if ( iTotalInterfaceCount <= bInterfaceId )
		{	
		    	String errInfo = new StringBuilder().append("InterfaceId:").append(bInterfaceId).append(
		    					" exceeds the total number").toString();

		    	throw new ReaderHwException ( errInfo );
		}
	    
		UsbInterface Interface = Device.getInterface(bInterfaceId);
	    
	    // Only a CCID-class interface with subclass 0 is accepted; anything else throws after the
	    // interfaces are listed.
	    if(  (Interface.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) 
	    			|| (Interface.getInterfaceSubclass() != 0) )
	    {		
	    	describeInterfaces(Device);
	    	String errInfo = new StringBuilder().append("interface classId not match:")
	    			.append(Integer.toHexString(Interface.getInterfaceClass())).append("/")
		    		.append(Integer.toHexString(Interface.getInterfaceSubclass())).toString();

	    	throw new ReaderHwException( errInfo );
	    }
	    
	    return Interface;
	}
	
	/**
	 * Init all resources
	 * 
	 *
	 * @return						True: success / False: fail
	 */
	public boolean Init( UsbManager roleMgr, UsbDevice roleDev ) throws ReaderHwException
	{
		return initDevice(roleMgr, roleDev, (byte)0);
	}
	
	/**
	 * Order matters: permission is checked before openDevice, the interface is found and claimed
	 * on the open connection, and m_bOpened is set only once both bulk endpoints exist. Any
	 * failure throws and leaves the object not opened.
	 */
	private boolean initDevice( UsbManager roleMgr, UsbDevice roleDev, byte interfaceId ) throws ReaderHwException
	{
		if( null == roleDev || null == roleMgr)
		{
			throw new IllegalArgumentException("UsbDevice or Manager is null");
		}
		
		mManager = roleMgr;
		mDevObject = roleDev;

		if(!mManager.hasPermission(roleDev)){
			throw new ReaderHwException("USB Device Permission denied");
		}
		
		mDevConn = mManager.openDevice(roleDev);
		mInterface = findInterface(roleDev, interfaceId);
		
        // claimInterface throws IllegalArgumentException when openDevice returned null.
        if ( !claimInterface(mInterface) )
        {
        	String errInfo = new StringBuilder().append("Fail to claim interface(")
        			.append(mInterface.getId()).append("/").append(roleDev.getInterfaceCount()).append(")").toString();
        	throw new ReaderHwException(errInfo);
        }
        
        findEndpoints(mInterface);

        m_bOpened = true;
		return true;
	}
	
	/**
	 * The last bulk OUT and bulk IN endpoints found are kept, and any bulk endpoint not OUT is
	 * taken as IN. The interrupt IN endpoint is optional; a missing bulk endpoint throws.
	 */
	private void findEndpoints(UsbInterface Interface) throws ReaderHwException 
	{
		  UsbEndpoint ep;		
		
		  String epInfo = new String();

		  for ( int i = 0; i < Interface.getEndpointCount(); i++ )
		  {
			  ep = Interface.getEndpoint(i);

			  epInfo += new StringBuilder().append("ep-0x").append(Integer.toHexString(ep.getAddress() & 0xFF)).append("\n").toString();

			 
			  if ( UsbConstants.USB_ENDPOINT_XFER_BULK == ep.getType() )
			  {
				  if( UsbConstants.USB_DIR_OUT == ep.getDirection() )
					{
						mEndPointOut = ep;
					}
					else
					{
						mEndPointIn = ep;
					}

			  }
			  else if( (UsbConstants.USB_ENDPOINT_XFER_INT == ep.getType())
				    && (UsbConstants.USB_DIR_IN == ep.getDirection()) ) 
			  {
				  	mEndPointInt = ep;
			  }
			  
		  }

		  if( null == mEndPointOut || null == mEndPointIn )
		  {
			  Debug.recErrString((byte) 0, Debug._LINE_(),
					  new StringBuilder().append(" not all endpoints found\n").append(epInfo).toString());
			  String error = new StringBuilder().append(" not all endpoints found").append(epInfo).toString();

			  throw new ReaderHwException( error );
		  }

    }
	
	/**
	 * Init NFC Interface's USB device
	 * This function is deprecated.
	 * 
	 * please use
	 * 1) initSecondInterface
	 * 2) Init to initialize NFC device instead. 
	 *
	 * @return						True: success / False: fail
	 * 
	 * @deprecated
	 */
	@Deprecated
	public boolean initNFC( UsbManager roleMgr, UsbDevice roleDev ) throws ReaderHwException
	{
		// A single-interface device is opened on interface 0, otherwise on interface 1.
		boolean bHasMultiInterface = hasMultipleInterfaces(roleDev);
		if( bHasMultiInterface == false )
		{
			//NFC only has one Interface, that is itself.
			return initDevice(roleMgr, roleDev, (byte)0);
		}
		else
		{
			return initDevice(roleMgr, roleDev, (byte)1);
		}
	}
	
	/**
	 * Init NFC Interface's USB device with second interface
	 *  
	 *
	 * @return						True: success / False: fail
	 * 
	 */
	public boolean initSecondInterface( UsbManager roleMgr, UsbDevice roleDev ) throws ReaderHwException
	{
		// Needs more than one interface, and always uses index 1.
		boolean bHas2Interface = hasMultipleInterfaces(roleDev);
		if( bHas2Interface == false )
		{
			throw new ReaderHwException("There is no second interface");
		}
		else
		{
			return initDevice(roleMgr, roleDev, (byte)1);
		}
	}
	
	private boolean claimInterface( UsbInterface intf )
	{
		 if(mDevConn != null)
		 {
			boolean bVal;
			if(!(bVal = mDevConn.claimInterface(intf, true))) //force claim
			{
				Debug.recErrString((byte) 0, Debug._LINE_(), Boolean.toString(bVal));
			}
		 
			// Only this non-forced claim decides the result; the forced claim above is just logged
			// when it fails. On failure the connection is closed here, so initDevice must not
			// reuse mDevConn.
			if (!(bVal = mDevConn.claimInterface(intf, false)))
			{
				Debug.recErrString((byte) 0, Debug._LINE_(), Boolean.toString(bVal));
				mDevConn.close();

				return false;
			}

		 }
		 else
		 {
			 Debug.recErrString((byte) 0, Debug._LINE_(), "null");
			 throw new IllegalArgumentException("UsbDeviceConnection is null");
		 }
		 
		 return true;
	}
		 
	/**
	 * Return to card reader all resources
	 * 
	 *
	 * @return						True: success / False: fail
	 * @throws ReaderHwException 
	 */
	public boolean Close() throws ReaderHwException
	{
		// Stays false when there is no connection or interface to release.
		boolean bRet = false;
		
		// A never-opened or already-closed object closes as a success without touching USB. One
		// whose Init failed after openDevice still has its connection, and goes on to close it.
		if( false == m_bOpened && null == mDevConn )
		{
			return true;
		}

		if (null != mDevConn )
		{
			if ( null != mInterface )
			{
				bRet = mDevConn.releaseInterface(mInterface);
				if(( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) && (!bRet)) 
				{
					// release failures are treated as success above API 21
					bRet = true;
				}
				mInterface = null;
			}
			
			mDevConn.close();
		}

		// Clears the device object and opened flag, so IsDevSet reports false afterwards.
		resetFields();
		return bRet;
	}
	
	/**
	 * Send buffer to card reader
	 * @param[i] txBuffer 			The data buffer to be sent.
	 * @param[i] dwTxLength			The buffer length to be sent.
	 * 
	 * @return	int					0: success / Others: fail
	 */
	public int Tx(byte txBuffer[], int dwTxLength)
	{
		int	bytes = 0;
		int dwOffset = 0;
		int intLength;
		
		if( false == IsDevSet() )
		{
			Debug.recErrString((byte) 0, Debug._LINE_(), "false");
			return Debug.retCode((byte) 0, Debug._LINE_(), 9);
		}

		int pkLength = mEndPointOut.getMaxPacketSize();
		byte pBuffToSend[] = new byte[pkLength]; 

		// tryLock does not wait, so a Tx or Rx already running on another thread makes this call
		// fail at once. Every return after a successful tryLock must unlock first.
		if(!m_synLock.tryLock())//true is avaliable to transmit
		{
			Debug.recErrString((byte) 0, Debug._LINE_(), "locked");
			return Debug.retCode((byte) 0, Debug._LINE_(), 3);
		}
		
		// send the buffer in chunks of at most one packet
		do
		{
			// Chunks are one max packet each. With a 64-byte packet and dwTxLength 150 the sends
			// are 64, 64 and 22 bytes from offsets 0, 64 and 128. A dwTxLength of 0 still makes
			// one zero-length transfer.
			if( (dwOffset + pkLength) >= dwTxLength )
			{
				intLength = dwTxLength - dwOffset;
			}
			else
			{
				intLength = pkLength;
			}

			for (int i = 0; i < pkLength; i++)
			{
				pBuffToSend[i] = 0x00;
			}
			System.arraycopy(txBuffer, dwOffset, pBuffToSend, 0, intLength);

			for(int i = 0;i < intLength;i++)
			{
				mPriObj.log("pBuffToSend[" + i + "]=" + Integer.toHexString(0xFF & pBuffToSend[i]));
			}

			bytes = mDevConn.bulkTransfer(mEndPointOut, pBuffToSend, intLength, 5000);
			Debug.recErrString((byte) 0, Debug._LINE_(), bytes);
			if (bytes < 0)
			{
				m_synLock.unlock();//release to transmit
				Debug.recErrString((byte) 0, Debug._LINE_(), mEndPointOut.getAddress(), intLength);
				Debug.recErrString((byte) 0, Debug._LINE_(), pBuffToSend, intLength);

				// A negative bulk result clears the halt on the OUT endpoint before returning
				// error code 1.
				clearEndpointHalt(mDevConn.getFileDescriptor(), mEndPointOut);

				return Debug.retCode((byte) 0, Debug._LINE_(), 1);
			}
		
			dwOffset = dwOffset + pkLength;
		} while( dwOffset < dwTxLength );
		
		m_synLock.unlock();

		return 0;
	}

	/**
	 * Acquire buffer to card reader
	 * @param[o] pBuffToRead		The data received buffer.
	 * @param[i] intLength			The buffer length to be read[M]/actual read[O].
	 * 
	 * @return	int					0: success / Others: fail
	 */
public int Rx(byte pBuffToRead[], int[] intLength)
{
int	bytes;
		  
	  if( (false == IsDevSet()) )
	  {
		  return Debug.retCode((byte) 0, Debug._LINE_(), 9);
	  }
	 if(!m_synLock.tryLock())//true is avaliable to receive data
	   {
		  return Debug.retCode((byte) 0, Debug._LINE_(), 3);
	   }

	 // intLength[0] carries the requested length in and the bytes read out. On a failed read it is
	 // left unchanged.
	 bytes = mDevConn.bulkTransfer(mEndPointIn, pBuffToRead, intLength[0], 5000);
	 Debug.recErrString((byte) 0, Debug._LINE_(), bytes);
	 if (bytes < 0)
	 {
		 Debug.recErrString((byte) 0, Debug._LINE_(), mEndPointOut.getAddress(), intLength[0]);
		 if ( intLength[0] > 0 ) Debug.recErrString((byte) 0, Debug._LINE_(), pBuffToRead, intLength[0]);

		clearEndpointHalt(mDevConn.getFileDescriptor(), mEndPointIn);

		m_synLock.unlock();//release to transmit
	    return Debug.retCode((byte) 0, Debug._LINE_(), 1);
	 }
	 for(int i = 0;i < bytes;i++)
	 {
		 mPriObj.log("pBuffToRead[" + i + "]=" + Integer.toHexString(0xFF & pBuffToRead[i]));
	 }
	
	intLength[0] = bytes;
	m_synLock.unlock();
	return 0;
}

	private boolean doControlTransfer(int iRequestType, int iRequest, int iVal, int iIndex, byte[] pBuffToRead,
									  int[] intLength, int iTimeOut )
	{

		int ret;

		if (mDevConn == null)
		{
			return false;
		}

		try
		{
			if((ret=mDevConn.controlTransfer(iRequestType, iRequest, iVal, iIndex, pBuffToRead, intLength[0], 1000)) < 0)
			{
				Debug.recErrString((byte) 0, Debug._LINE_(), ret);
				// ClearHalt gets the direction constants where clearEndpointHalt passes an
				// endpoint address, covering the IN and OUT sides after a failed control transfer.
				ClearHalt(mDevConn.getFileDescriptor(),UsbConstants.USB_DIR_IN);
				ClearHalt(mDevConn.getFileDescriptor(),UsbConstants.USB_DIR_OUT);
				return false;
			}
			else if(ret < intLength[0])
			{
				Debug.recErrString((byte) 0, Debug._LINE_(), ret, intLength[0]);
				// A short reply shrinks intLength[0] to the count actually received.
				intLength[0] = ret;
			}
			else
				intLength[0] = ret;
		}
		catch (Exception e)
		{
			// dropped: the transfer counts as done
		}
		return true;
	}
	
	
	private void clearEndpointHalt(int iFileDescriptor, UsbEndpoint ep) 
	{
		ClearHalt(iFileDescriptor, ep.getAddress());
	}

	private static native int ClearHalt(int IFileDescriptor, int iByteFlag);

	private static native int Reset(int iFileDescriptor);
	
	/**
	 * Acquire serial number of the card reader.
	 * 
	 * @param serialNumber			The string buffer of serial number.
	 * @param serialLength			Length of the serial number.
	 */
	public boolean getSerialNumber(byte[] serialNumber, byte[] serialLength)
	{
		byte[] lanIds = new byte[2];
		byte[] str = new byte[18]; // device descriptor
		boolean result = true;
		int[] desLen = new int[1];
		desLen[0] = 18;
		final int desc_type = 0;

		// USB_TYPE_STANDARD is 0, so wValue is 0x0100: descriptor type 1 (device) in the high byte
		// and index 0.
		result = usbCtrl(str,UsbConstants.USB_DIR_IN, USB_REQ_GET_DESCRIPTOR,
                (UsbConstants.USB_TYPE_STANDARD | 256), 0, desLen);

        if (result != true)
            return false;

        // Byte 16 of the standard 18-byte device descriptor is the serial number string index. An
        // index of 0 means the device has no serial string, so a length of 0 is reported with
        // success.
        byte serialnumIndex = str[16];// Serial number index

        if( serialnumIndex == 0 )
        {
        	Debug.recErrString((byte) 0, Debug._LINE_(), serialnumIndex);
    		serialLength[0] = '\0';
    		return true;
        }

        str = new byte[64]; // the 64 bytes readStringDescriptor asks for
        byte[] langBuff = new byte[255]; // string descriptor 0 holds the language ids
        
        result = readStringDescriptor(langBuff, (byte) desc_type, 0);
        Debug.recErrString((byte) 0, Debug._LINE_(), Boolean.toString(result) + "/" + Byte.toString(langBuff[0]));
        if(( result == false ) && ( langBuff[0] == 4 ))
        {
        	//Don't care
        }
        else
        {
        	// The first language id is taken from bytes 2 and 3 of string descriptor 0, low byte
        	// first.
        	lanIds[0] = langBuff[2];
        	lanIds[1] = langBuff[3];
        	Debug.recErrString((byte) 0, Debug._LINE_(), lanIds[0], lanIds[1]);
        }

        if ( result )
            result = readStringDescriptor(str, serialnumIndex, ((lanIds[1] & 0xFF) << 8 | (lanIds[0] & 0xFF)));
        else
        	return false;

         if(result != true)
             return false;

         // bLength counts the two header bytes too.
         int serialLen = (str[0] & 0xFF) - 2;
         // Capped so the copy from offset 2 never runs past the 64-byte read buffer (at most 62
         // bytes) or the caller's buffer.
         serialLen = Math.min(serialLen, Math.min(str.length - 2, serialNumber.length));
         serialLength[0] = (byte) serialLen;

         // Offset 2 skips the bLength and bDescriptorType bytes.
         System.arraycopy(str, 2, serialNumber, 0, serialLen);

         return true;
	}
	
    private boolean readStringDescriptor(byte[] sbuff, byte desc_index, int lang_id) {
    	
    	final int dwReqDirType = UsbConstants.USB_DIR_IN;
        final int iReq         = USB_REQ_GET_DESCRIPTOR;
        // Example: serial index 2 gives wValue 0x0302, descriptor type 3 (string) in the high
        // byte.
        final int iVal = (USB_DT_STRING << 8) | (desc_index & 0xFF);
        final int iIndex       = (lang_id & 0xffff);
        
        int[] num = new int[1];
        num[0] = 64;

        if ( !usbCtrl(sbuff,dwReqDirType,iReq,iVal,iIndex,num) )
        {
            return false;
        }
        
        Debug.recErrString((byte) 0, Debug._LINE_(), sbuff[0], sbuff[1]);

        // Byte 1 of a string descriptor must be the string type, or the read counts as failed.
        if ( sbuff[1] != USB_DT_STRING )
	    {
	        return false;
	    }
        return true;
    }
      
      
	private static String describeInterfaces(UsbDevice Device) 
	{
		int iTotalInterfaceCount = Device.getInterfaceCount();
        UsbInterface Interface;
		UsbEndpoint ep;		
		
		String epInfo = new String();
		
		if( iTotalInterfaceCount == 0 )
		{
			epInfo = new String("Usb getInterfaceCount() returns 0");
		}

		for(int j = 0; j < iTotalInterfaceCount; j++ )
        {
				Interface = Device.getInterface(j);
			    epInfo = new StringBuilder().append(epInfo).append("-----interface:").append(j).append("------").toString();
			    
			    for ( int i = 0; i < Interface.getEndpointCount(); i++ )
			    {
			    	ep = Interface.getEndpoint(i);
			    	epInfo = new StringBuilder().append(epInfo).append("ep-0x").append(
			    			Integer.toHexString(ep.getAddress() & 0xFF)).append("\n").toString();
			    }
        }
        
		return epInfo;
	    
	}
	
    public boolean usbCtrl(
    		  byte[]		getDesc,		// Need to reflect results
    		  int			dwReqDirType,	// Request direction - In/Out
    		  int			iReq,			// Command
    		  int			iVal,			// Value follow command
    		  int 			iIndex,			// Index follow Value
    		  int[]			dwLen	   		// Length for Value <-> Result
    		  )
    {	
        byte[] 		pBuffToRead  = new byte[512];
        int			dwTimeout    = 1000;

        if( null == getDesc )
        	throw new IllegalArgumentException("getDesc parameter is invalid");
        
        if ( !doControlTransfer(dwReqDirType, iReq, iVal, iIndex, pBuffToRead, dwLen, dwTimeout) )
        {
        	return false;
        }
        
        try {
            // Copies only the dwLen[0] bytes actually returned. getDesc must hold that many, or the
            // call fails, and a request longer than the 512-byte scratch buffer cannot be met.
            System.arraycopy(pBuffToRead, 0, getDesc, 0, dwLen[0]);

        } catch (Exception e) {
        	return false;
        }
        
        return true;
    }

	public boolean usbResetDevice() throws ReaderHwException
	{
		// After the native reset and a 300 ms pause, the old connection is closed and the device
		// is reinitialised on interface 0 with the same manager and device, even if the second
		// interface was used before.
		Reset(mDevConn.getFileDescriptor());
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mDevConn.close();

		return Init(mManager, (UsbDevice)mDevObject);
	}
	
	/**
	 * Return the Manager and Device object
	 * 
	 * @return Object				The mDevObject
	 */
	public Object getmDevObj() 
	{
		return mDevObject;
	}
	
	public Object getPrivateData()
	{
		return mPriObj;
	}
	
	/**
	 * Store application context. This is required in constructor if 
	 * we debug this Class with text string.
	 */
    public void setAppContext(Context appContext)
    {
    	m_appCtx = appContext;
    }
	
	private void initDebug() 
	{
		if (null == m_appCtx )
			return;
		
		mPriObj = new AlDebug(m_appCtx);
	}

	public boolean IsDevSet()
	{
		// Both a stored device and a completed open are required.
		if( (null != mDevObject) && ( m_bOpened ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * mInterface, mEndPointInt and mManager are not cleared here.
	 */
	private void resetFields() 
	{
		mDevObject = null;
		mDevConn = null;
		mEndPointOut = null;
		mEndPointIn = null;
		m_bOpened = false;
	}

	public HWType getHWType() 
	{
		return m_eHWType;
	}
	
	private void setHWType( HWType eHWType ) 
	{
		// Only eEMPTY, eUSB and eRS232 are accepted; any other value throws.
		switch( eHWType )
		{
			case eEMPTY:
				m_eHWType = HWType.eEMPTY;
				break;
			case eUSB:
				m_eHWType = HWType.eUSB;
				break;
			case eRS232:
				m_eHWType = HWType.eRS232;
				break;
			default:
					throw new IllegalArgumentException("Hardware Interface HWType is invalid");
		}
	}
	
	/**
	 * Valid only after a successful init, since the endpoint is null before.
	 */
	public int getMaxTxPkLength() 
	{
		return mEndPointOut.getMaxPacketSize();
	}
	
	public int getMaxRxPkLength() 
	{
		return mEndPointIn.getMaxPacketSize();
	}

}
