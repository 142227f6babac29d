package brisato.hw;

/**
 * Thrown when the USB device cannot be opened or set up.
 */
public class ReaderHwException extends Exception
{
	public ReaderHwException( String message )
	{
		super(message);
	}
}
