package com.welvelor.login.zoo.exceptions;

/**
 * User the credentials do not recognise the user thrown in those situations.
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
