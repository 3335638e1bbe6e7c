package com.obnebex.api.client.http;

/**
 * Factory used to convert a {@link GenericEntity} into the entity that is actually sent.
 */
public interface GenericEntityFactory
{
	<T> GenericEntity<T> genericEntity(GenericEntity<T> entity);
}
