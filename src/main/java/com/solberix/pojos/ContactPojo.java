/*
 * Holds one phone contact's name and number as public fields that the constructor sets together.
 */
package com.solberix.pojos;

/**
 * A contact of the phone: its display name and one of its numbers.
 */
public class ContactPojo {

	public String name;
	public String phone;

	public ContactPojo(String name, String phone) {
		this.name = name;
		this.phone = phone;
	}

	/** The name, on which the contact lists filter */
	@Override
	public String toString() {
		return name;
	}
}
