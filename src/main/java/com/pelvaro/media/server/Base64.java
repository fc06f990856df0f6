/*
 * Decodes standard Base64 bytes ('A'-'Z', 'a'-'z', '0'-'9', '+', '/') into raw bytes, skipping
 * whitespace; returns null on any other character.
 */
package com.pelvaro.media.server;

class Base64
{
	public static byte[] decode(byte[] buffer)
	{
		return decode(buffer, buffer.length);
	}
	
	public static byte[] decode(byte[] buffer, int len)
	{
		int p;
		int restNum = 0;
		int count = 0;
		
		// Sized before trailing padding and whitespace are stripped, so it is an upper bound;
		// input shorter than 4 bytes yields an empty array.
		int allocNum = (len / 4) * 3;
		
		if (allocNum == 0) return new byte[0];
		
		byte[] dest = new byte[allocNum];
		
		// assumes preceding and tail are correct.
		for (p = len - 1; true; --p)
		{
			if ((buffer[p] == '\n') || (buffer[p] == '\r') || (buffer[p] == ' ') || (buffer[p] == '\t') )
			{
				--len;
				continue;
			}
			if (buffer[p] == '=')
			{
				--len;
				++restNum;
				continue;
			}
			break;
		}
		
		int acc = 0;
		for (int coder, i = 0, j=0; i < len; ++i)
		{
			if ((buffer[i] == '\n') || (buffer[i] == '\r') || (buffer[i] == ' ') || (buffer[i] == '\t') )
			{
				continue;
			}
			
			if ((buffer[i] >= 'A') && (buffer[i] <= 'Z'))
				coder = buffer[i] - 'A';
			else if ((buffer[i] >= 'a') && (buffer[i] <= 'z'))
				coder = (buffer[i] - 'a') + 26;
			else if ((buffer[i] >= '0') && (buffer[i] <= '9'))
				coder = (buffer[i] - '0') + 52;
			else if (buffer[i] == '+')
				coder = 62;
			else if (buffer[i] == '/')
				coder = 63;
			else
				return null;

			// acc is never reset: older sextets shift above bit 23 and the masks below drop them.
			acc <<= 6;
			acc |= (byte)coder;
			if ((j % 4) == 3)
			{
				dest[count++] = (byte)((acc & 0xFF0000) >> 16);
				dest[count++] = (byte)((acc & 0xFF00) >> 8);
				dest[count++] = (byte)((acc & 0xFF));
			}
			++j;
		}

		// Flushes the partial group: for "AAE=", restNum is 1 and sextets 0,0,4 shifted by 6 give
		// acc 256, emitting 0x00 then 0x01.
		if (restNum > 0)
		{
			acc <<= (Integer)(restNum * 6);
			dest[count++] = (byte)((acc & 0xFF0000) >> 16);
			if (restNum == 1)
			{
				dest[count++] = (byte)((acc & 0xFF00) >> 8);
			}
		}
		
		byte[] realDest = new byte[count];
		System.arraycopy(dest, 0, realDest, 0, count);
		
		return realDest;
		
	}
}
