/*
 * Static helpers that report whether GameSet returns the configuration and dictionary tuple
 * spaces, returning 1 for success and 2 for failure, and that check a server address typed by the
 * user. The address check is reached from outside only through checkAddressFormat.
 */
package password.player;

import com.ibm.tspaces.TupleSpace;

import password.tuple.GameSet;

public class ServerConnectionHandler {
		
	private ServerConnectionHandler () {
		// cannot instantiate an object for this class
	}
	
	
	public static int connectServer () {
		TupleSpace server = GameSet.getConfigurationTS();
		if (server == null) 
			return 2; // connection failure
		return 1; // success
	}
	
	public static void resetDictionary() {
		
	}
	
	public static int connectDictionary() {
		TupleSpace server = GameSet.getDictionaryTS();
		if (server == null) 
			return 2; // connection failure
		return 1; // success
	}
	
	// accepts localhost, a known host name, or a dotted IPv4 address
	private static boolean checkIPv4AddressFormat (String address) {
		boolean return_val = true;                                                        
		// The address must not be null. Trimming first lets surrounding spaces pass; the two named
		// hosts are then accepted without further checks.
		address = address.trim();
		System.out.println("input address is " + address);
		if (address.equals("")) {
			return false;
		}
		if (address.equals("localhost")) {
			return true;
		}
		if (address.equals("tuplehost.example")) {
			return true;
		}		
		String patternStr = "\\.";
		String[] address_token = address.split(patternStr);                               
		int number_of_token = 0;                                                          
		int convertedValue;                                                               
		for (String token : address_token) {                                              
		    convertedValue = 0;                                                           
		    number_of_token++;                                                            
		    try {                                                                         
		        convertedValue = Integer.valueOf(token);
		    } catch (NumberFormatException e) {                                           
		        System.err.println("@ServerConnectionHandler::checkAddressFormat");
		    	System.err.println(e.getMessage());                              
				System.err.println(e.getStackTrace());
				return_val = false;
				break;
		    }
		    if (convertedValue < 0 || convertedValue > 255) {                             
		    	return_val = false; 
		    	break;
		    }                                                                             
		}                                                                                 
		// Checked after the loop, so both too few and too many parts fail even when every part is
		// in range, as "10.0.0" does.
		if (number_of_token != 4) {                                                       
	    	return_val = false; 
	    }  
		return return_val;
	}

	public static boolean checkAddressFormat (String address) {
		return checkIPv4AddressFormat (address);
	}
}
