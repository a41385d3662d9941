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
            msgServerSocket = new ServerSocket(12286);
            alwaysServerSocket = new ServerSocket(12256);
            fileSendServerSocket = new ServerSocket(12276);
            fileReceiveServerSocket = new ServerSocket(12266);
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
