package com.ibm.tspaces;

import java.io.Serializable;

/**
 * A Tuplespace and it's location within a server is identified by
 * a SpaceInfo object. For example:<br>
 *    <code>SpaceInfo spaceInfo = new SpaceInfo("space1", serverInfo);</code><p>
 * @see com.ibm.tspaces.ServerInfo
*/
public class SpaceInfo implements Serializable
{
  static final long serialVersionUID = -6637682750458017206L;

  /**
   * Space name and server are set by the constructor. The replication group and the extra servers
   * stay null until their setters are called.
   */
  private String _spaceName      = null;
  private ServerInfo _serverInfo = null;
  private String _rgName         = null;
  private ServerInfo[] _servers  = null;

  /**
   * Constructor for SpaceInfo.
   * @param space_ name of tuple space.
   * @param serverInfo_ defines the server of the tuple space for this SpaceInfo.
   */
  public SpaceInfo(String space_, ServerInfo serverInfo_)
  {
    _spaceName = space_;
    _serverInfo = serverInfo_;
  }
   
  /**
   * Returns name of Tuplespace
   * @return name of Tuplespace
  */ 
  public String getName()
  {
    return _spaceName;
  }

  /**
   * Returns ServerInfo
   * @return ServerInfo
  */ 
  public ServerInfo getServerInfo()
  {
    return _serverInfo;
  }


  /**
   * Sets ServerInfo
  */ 
  public void setServerInfo(ServerInfo serverInfo_)
  {
    _serverInfo = serverInfo_;
  }

  /**
   * Additional servers associated with this SpaceInfo.
   * @return ServerInfo[]
  */ 
  public ServerInfo[] getServers()
  {
    // Returns the stored array itself, so changes to it by the caller are seen here. Returns null
    // if setServers was never called.
    return _servers;
  }

  /**
   * Additional servers associated with this SpaceInfo.
  */ 
  public void setServers(ServerInfo[] servers_)
  {
    _servers = servers_;
  }

  /**
   * Name of the replication group associated with this
   * SpaceInfo.
   * @return the name of Replication Group
  */ 
  public String getReplicationGroupName()
  {
    return _rgName;
  }

  /**
   * Name of the replication group associated with this
   * SpaceInfo.
  */ 
  public void setReplicationGroupName(String rgName_)
  {
    _rgName = rgName_;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(128);
    sb.append("SpaceInfo: ");
    sb.append(_spaceName);
    sb.append("  ");
    sb.append(_serverInfo);
    
    // The replication group is printed only once it has been set. The extra servers are never
    // included in this string.
    if(_rgName != null)
    {
      sb.append("ReplicationGroup: ");  
      sb.append(_rgName);
    }
    return sb.toString();
  }
}
