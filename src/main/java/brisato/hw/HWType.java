package brisato.hw;

/**
 * The kind of hardware a HardwareInterface talks to.
 */
public enum HWType
{
	eEMPTY,
	eUSB,
	eRS232
}
