package com.milevo.appguard;

import android.support.v4.soft.D;
import android.support.v4.soft.VV;

//==============================================================================
public class StringDecryptor
{
	static final String decodedEmpty = decrypt( "" );

	// The high byte of each character is XOR-ed with the key, the low byte with one byte of VV.jIl.
	public static String decrypt( String encrypted )
	{
		int length = encrypted.length();
		char[] buffer = new char[ length ];
		int key = D.llj();
		for ( int index = 0; index < encrypted.length(); ++index )
		{
			char charAt = encrypted.charAt( index );
			char i = ( char )( ( charAt ^ key ) & 0xFF00 );
			int jIlIndex = index * 8;
			i |= ( char )( ( VV.jIl >> ( jIlIndex % 32 ) ^ ( charAt & 0xFF ) ) & 0xFF );
			buffer[ index ] = i;
		}
		return new String( buffer );
	}
}
//==============================================================================
