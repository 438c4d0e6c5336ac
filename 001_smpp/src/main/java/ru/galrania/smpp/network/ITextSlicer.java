package ru.galrania.smpp.network;

public interface ITextSlicer {

    public String getName();

    public void setName(String name);

    public int getId();

    public void setId(int id);

    /**
     * Splits one outgoing object into an array of outgoing objects.
     */
    OutgoingObject[] slice(OutgoingObject out);
}
