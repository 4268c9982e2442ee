/*
 * Declares a type with no fields or methods; instances hold no payment data.
 */
package com.ralnobex.model;

public class ParkingLotPayment {

}
