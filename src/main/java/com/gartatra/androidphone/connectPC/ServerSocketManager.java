/*
 * Creates one shared instance on first use, which binds the four server sockets inherited from
 * ConnectPcServer on the ports that class supplies. Sockets are bound in order, and a failure is
 * only printed, so any socket after the one that failed is left unassigned while getInstance still
 * returns the instance.
 */
package com.gartatra.androidphone.connectPC;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;

public final class ServerSocketManager extends ConnectPcServer
{
    private static ServerSocketManager instance = null;

    private ServerSocketManager()
    {
        try
        {
            msgServerSocket = new ServerSocket(msgPort);
            alwaysServerSocket = new ServerSocket(alwaysPort);
            fileSendServerSocket = new ServerSocket(fileSendPort);
            fileReceiveServerSocket = new ServerSocket(fileReceivePort);
        }
        catch (SocketException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static ServerSocketManager getInstance()
    {
        if(instance == null)
        {
            instance = new ServerSocketManager();
        }
        return instance;
    }
}
