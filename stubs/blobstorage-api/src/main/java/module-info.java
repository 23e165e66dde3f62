// Stand-in for the runtime's blob storage API module.
module com.e1c.g5rt.blobstorage.api
{
	exports com.e1c.g5rt.blobstorage.api;
}
