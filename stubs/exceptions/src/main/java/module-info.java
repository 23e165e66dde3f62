// Stand-in for the runtime's exceptions module.
module com.e1c.g5rt.exceptions
{
	exports com.e1c.g5rt.exceptions.common;
}
