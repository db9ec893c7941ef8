/*
 * Describes one server by host name and port, with an optional name, version and HTTP port set
 * later, and a used flag. The constructor and serverMatch parse the same "host:port" form, so a
 * server built from a string matches that string again. The server ID is the resolved host and
 * port joined by a colon.
 */
package com.ibm.tspaces;

import java.io.Serializable;

/**
 * Parameters that identify a server.
 */
public class ServerInfo implements Serializable {
    
    static final long serialVersionUID = -6637682750458017206L;
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT    = 8200;

    private String _hostName=null;
    private int _hostPort;
    private String _serverName=null;
    private String _serverID=null;
    private String _version=null;
    private int _httpPort=0;
    private boolean _used=false;
    
    /**
     * A colon after at least one character splits host_ and overrides port_: "db1:9000" gives host
     * db1 and port 9000, while "db1:abc" sets -1 and then falls back to 8200. A leading colon is
     * kept as part of the host name.
     */
    public ServerInfo(String host_, int port_) {
    	int x;
    	if((x=host_.indexOf(":")) > 0) {
    		try {
    			_hostName = host_.substring(0, x);
    			_hostPort = Integer.parseInt(host_.substring(x+1));
    		}
    		catch(NumberFormatException nfe) {
    			_hostPort = -1;
    		}
    	}
    	else {
    		_hostPort = port_;
        	_hostName = host_;
    	}
    	// Zero, negative and unparsable ports all end up as DEFAULT_PORT.
    	if(_hostPort <= 0)
    		_hostPort = DEFAULT_PORT;
    	_serverID = _hostName + ":" + _hostPort;
    }
    
    public ServerInfo(String host_) {
    	this(host_, DEFAULT_PORT);
    }
    
    public String getHostName() {
        return _hostName;
    }

    public int getHostPort() {
        return _hostPort;
    }
   
    public int getHTTPPort() {
    	return _httpPort;
    }
    
    public void setHTTPPort(int httpPort_) {
    	_httpPort = httpPort_;
    }
    
    public String getServerName() {
        return _serverName;
    }

    public void setServerName(String server_) {
 
        _serverName = server_;
    }
    
    public String getVersion() {
        return _version;
    }
    
    public void setVersion(String version_) {
        _version = version_;
    }
    
    public String getServerID() {
        return _serverID;
    }
    
    /**
     * Once set, nothing in this class clears the used flag.
     */
    public void setServerUsed() {
    	_used = true;		 
    }

    public boolean serverHasBeenUsed() {
    	return _used;		 
    }
    
    /**
     * Applies the constructor's port rules before comparing, so "db1" with port 0 and "db1:x" both
     * match a server on db1 at port 8200.
     */
    public boolean serverMatch(String host_, int port_) {
    	int x;
    	if((x=host_.indexOf(":")) > 0) {
    		try {
    			int p = Integer.parseInt(host_.substring(x+1));
    			if(_hostName.equals(host_.substring( 0, x)) &&
    				_hostPort == (p > 0 ? p : DEFAULT_PORT))
    				return true;
    			else 
    				return false;
    		}
    		catch(NumberFormatException nfe) {
    			return _hostName.equals(host_.substring(0, x)) && _hostPort == DEFAULT_PORT;
    		}
    	}
    	else {
    		if (_hostName.equals(host_) && _hostPort == (port_ > 0 ? port_ : DEFAULT_PORT))
    			return true;
    	}
    	return false;
    }
   
    public String toString () {
        StringBuffer sb = new StringBuffer(128);
        sb.append("ServerInfo == ");
        sb.append(" Server ID (" + _serverID + ")");
        sb.append(" ServerName (" + _serverName + ")");
        sb.append(" HostName (" + _hostName + ")");
        sb.append(" Port (" + _hostPort + ")");
        sb.append("Used? (" + _used + ")");
  	    return sb.toString();
    }

 	
}
