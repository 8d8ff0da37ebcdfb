/*
 * Groups four Buffer fields, each created when the holder is constructed.
 */
package NorvaNo;

class RequestSlots {
	public Buffer slotOne = new Buffer();
	public Buffer slotTwo = new Buffer();
	public Buffer slotThree = new Buffer();
	public Buffer slotFour = new Buffer();
}
