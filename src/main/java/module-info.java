/**
 * Module for S3 blob storage; annotation and blob API modules pass transitively to its users.
 */
module com.e1c.g5rt.blobstorage.s3storage
{
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.jcip.annotations;
	requires transitive com.e1c.g5rt.blobstorage.api;
	requires com.fasterxml.jackson.core;
	requires com.e1c.g5rt.utils.common;
	requires com.e1c.g5rt.exceptions;
	requires org.slf4j;
	requires com.google.common;
	requires minio;
	requires okhttp3;
	requires org.threeten.bp;
	requires streamsupport;

	// Only this package is exported, so the internal client, pool and encoder stay closed to other
	// modules.
	exports com.e1c.g5rt.blobstorage.s3storage;
}
