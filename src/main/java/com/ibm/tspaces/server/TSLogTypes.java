package com.ibm.tspaces.server;

import com.ibm.logging.IRecordType;

public interface TSLogTypes extends IRecordType {

    /**
     * Single-bit trace categories, combined with | into masks such as TS_LOW | TS_IO.
     */
    final static long TS_XML				= 0x1L;  		/* XML  parser log*/
    final static long TS_TRANS				= 0x2L;			/* Transaction Manager trace*/
    final static long TS_MMDB			    = 0x4L;		 	/*  MMDB trace*/
	final static long TS_CMD				= 0x8L;			/*  command trace*/
	final static long	TS_TSDB				= 0x10L; 		/* tsdatabase trace */
	final static long 	TS_IO				= 0x20L; 		/* IO trace */
	final static long 	TS_THREADS			= 0x40L;		/* threads trace*/
	final static long TS_CONSOLE			= 0x80L;		/* Console  trace*/
	final static long TS_LOCK				= 0x100L;		/* Lock Table trace*/
	final static long TS_AUTH				= 0x200L;		/* Authentication trace*/
	final static long TS_EVENT				= 0x400L;		/* Events trace*/
	/**
	 * 0x600 equals TS_AUTH | TS_EVENT, so a mask test for either bit also matches it.
	 */
	final static long TS_REPL				= 0x600L;		/* Replication trace*/
	final static long TS_TS					= 0x800L;
	final static long TS_ALWAYS				= 0x1000L;		/* Always trace*/
	final static long TS_TRACE				= 0x2000L;
	final static long TS_MISC				= 0x4000L;
	final static long TS_MESSAGE			= 0x8000L;
	

	/**
	 * Each level is TS_TRACE (0x2000) plus one level bit: 0x40000, 0x80000 or 0x100000.
	 */
	final static long TS_LOW  				= 0x42000L;		/* low level trace */
	final static long TS_MED  				= 0x82000L;		/* medium level trace */
	final static long TS_MAX  				= 0x102000L;		/* maximum level trace */

	/**
	 * The same level bits, paired with TS_MESSAGE (0x8000).
	 */
	final static long TS_MSG1  				= 0x48000L;
	final static long TS_MSG2  				= 0x88000L;
	final static long TS_MSG3  				= 0x108000L;

	/**
	 * 0xFFF covers the twelve category bits from TS_XML to TS_TS; TS_ALL adds TS_MISC.
	 */
	final static long TS_SERVER =  	0xFFFL;		
	final static long TS_ALL =  		0x4FFFL;		
	/**
	 * Decimal 3390 is 0xD3E: TS_TRANS, TS_MMDB, TS_CMD, TS_TSDB, TS_IO, TS_LOCK, TS_EVENT and
	 * TS_TS.
	 */
	final static long TS_CORE =  		3390L;	
	final static long ALL_MESSAGES = 	0x0000000F; 
}
