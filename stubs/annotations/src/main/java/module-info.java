// Stand-in for the runtime's annotations module.
module com.e1c.annotations
{
	exports com.e1c.annotations;
}
