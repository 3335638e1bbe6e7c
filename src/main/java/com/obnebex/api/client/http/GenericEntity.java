package com.obnebex.api.client.http;

import java.io.InputStream;

/**
 * An entity declared as a generic type (i.e in the JAX-RS sense) which preserves a representation
 * of the generic type (as a stand-in for the Java "erasure" effect.
 *
 * @param <T> The declared content type.
 */
public class GenericEntity<T> implements Entity
{
	private T value;

	/**
	 * Create a new generic entity instance wrapping the given value.
	 */
	public GenericEntity(T entity)
	{
		value = entity;
	}

	public T getValue()
	{
		return value;
	}

	/**
	 * Not sendable as is: both accessors throw, so it must be converted by a GenericEntityFactory
	 * before invocation.
	 */
	@Override
	public String getContentType()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getInputStream()
	{
		throw new UnsupportedOperationException();
	}
}
