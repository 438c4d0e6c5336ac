/*
 * Callback that receives the name of a connector that has just connected.
 */
package ru.galrania.smpp.reporter;

public interface ConnectedListener
{
    public void connectorConnected(String name);
}
