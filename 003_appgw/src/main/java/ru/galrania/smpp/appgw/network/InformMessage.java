/*
 * Holds one stored broadcast text as raw bytes in two language variants, with the charset name
 * used to decode the Russian bytes. The constructor decodes those bytes once and discards the
 * result, so an unsupported charset fails construction rather than a later read.
 */
package ru.galrania.smpp.appgw.network;

import java.io.UnsupportedEncodingException;

class InformMessage
{
	private int id = -1;
	private String encoding = null;

	private byte[] msgRus = null;
	private byte[] msgEng = null;

	public InformMessage(int id, String encoding, byte msgEng[], byte[] msgRus) throws UnsupportedEncodingException
	{
		this.id = id;
		this.encoding = encoding;

		this.msgEng = msgEng;
		this.msgRus = msgRus;

		if (msgRus != null) new String(msgRus, encoding);
	}

	public int getId()
	{
		return id;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public byte[] getMsgRus()
	{
		return msgRus;
	}

	public byte[] getMsgEng()
	{
		return msgEng;
	}

	public String getMsgRusString()
	{
		if (getMsgRus() == null)
			return null;
		else
			try
			{
				return new String(getMsgRus(), getEncoding());
			}
			catch (UnsupportedEncodingException e)
			{
				return null;
		 	}
	}

	/**
	 * English bytes are decoded with the platform default charset, not the stored encoding.
	 */
	public String getMsgEngString()
	{
		if (getMsgEng() == null)
			return null;
		else
			return new String(getMsgEng());
	}

}
