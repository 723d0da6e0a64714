/*
 * Outcome of an update run over several contents: a result code, kind 3 unless another is given,
 * and a read-only view of the per-content results.
 */
package app.express;

import java.util.Collections;
import java.util.List;

public class BatchResult extends Result
{
	public final List<FeedResult> results;

	BatchResult( int code, List<FeedResult> results )
	{
		this( 3, code, results );
	}

	BatchResult( int kind, int code, List<FeedResult> results )
	{
		super( kind, code );
		this.results = Collections.unmodifiableList( results );
	}

	public boolean isFirstSuccessful()
	{
		return ( results.size() >= 1 && results.get( 0 ).isSuccess() );
	}
}
