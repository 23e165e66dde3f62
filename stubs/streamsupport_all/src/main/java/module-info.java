// Stand-in for the runtime's bundle of streamsupport: the served streamsupport under this name.
module streamsupport_all
{
	requires transitive streamsupport;
}
