package com.welvelor.login.zoo.exceptions;

/**
 * Thrown when the credentials given do not belong to a user that the server recognises.
 */
public class UnknownUserException extends RuntimeException
{
	String	email;
	
	public UnknownUserException(String email)
	{
		this.email	= email;
	}

	public String getEmail()
	{
		return email;
	}
}
