/*
 * Gives synchronized read access to one static record list: a size that is -1 before loading, and
 * a bounds-checked lookup.
 */
package com.torsavio.cloud;

import java.util.ArrayList;

/**
 * The app's one list of records, shared by every screen. It is null until the first load, so
 * DataCount is -1 until then.
 */
public class DataManager
{
	protected static ArrayList<Object>	_DataList	= null;

	public static synchronized int DataCount( )
	{
		return _DataList == null ? -1 : _DataList.size( );
	}

	/**
	 * The record at index, or null when there is none.
	 */
	public static synchronized Object Get( int index )
	{
		try
		{
			// A negative index, an index past the end, or any index before the first load gives
			// null instead of throwing.
			if ( _DataList != null && index >= 0 && index < _DataList.size( ) )
				return _DataList.get( index );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return null;
	}
}
