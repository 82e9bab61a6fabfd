package com.ellelia.xtest.common.io;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thread that connects an input stream to an output stream.  Handy for
 * ganging Process input/output.
 */
public class PipeThread extends Thread {

	/**
	 * Constructor.  The thread is created as a daemon thread, so it
	 * will not prevent the JVM from terminating.
	 *
	 * @param in Input stream to connect to output stream.
	 * @param out Output stream to which to connect input stream.
	 */
	public PipeThread( final InputStream in, final OutputStream out ) {
		this( in, out, null );
	}

	/**
	 * Constructor.  The thread is created as a daemon thread, so it
	 * will not prevent the JVM from terminating.
	 *
	 * @param in Input stream to connect to output stream.
	 * @param out Output stream to which to connect input stream.
	 * @param out2 Another output stream to which to connect input stream.
	 */
	public PipeThread( final InputStream in, final OutputStream out, final OutputStream out2 ) {
		super( "PipeThread" ); // NoI18N

		// A daemon thread does not keep the JVM alive, so output still being piped can be lost at
		// shutdown.
		setDaemon( true );
		_in = in;
		_out = out;
		_out2 = out2;
	}

	@Override
	public void run() {
		try {
			// -1 means pipe until end of input; any other value is a byte limit.
			pipe( _in, _out, _out2, -1 );
		} catch( Throwable thr ) {
			LOGGER.error( thr );
		}
	}

	//////////////////////////////////////////////////////////////////////////

	/** Max number of bytes to allow piping to a ByteArrayOutputStream. */
	final private static int SANITY_CHECK_MAX_BYTES = 1000000;
	static final private ParasoftLogger	LOGGER = ParasoftLogger.getLogger( PipeThread.class );

	/** Connect an input stream to an output stream until the input stream exaushts. */
	public static int pipe( InputStream in, OutputStream out, final OutputStream out2, int num_bytes_to_pipe ) {

		// A null input pipes nothing, and the output streams are not flushed or closed.
		if (in == null) {
			return 0;
		}

		final boolean is_byte_array_output = out instanceof ByteArrayOutputStream;
		final int buffer_size = 1024;
		final byte[] buffer = new byte[ buffer_size ];
		int num_piped = 0;
		int num_left = num_bytes_to_pipe;
		final boolean pipe_all = ( num_bytes_to_pipe == -1 );
		try {
			do {
				int bytes_read;

				/* How many bytes to read? */
				if( pipe_all || num_left > 0 ) {
					// Reads are capped at the bytes left so a limited pipe never takes more than
					// asked; for example, a limit of 1500 reads 1024 and then 476.
					bytes_read = in.read( buffer, 0, pipe_all ? buffer_size : Math.min( buffer_size, num_left ) );
				} else {
					bytes_read = -1;
				}

				/* Exhausted input pipe? */
				if( bytes_read == -1 ) {
					break;
				}

				if( out != null ) {
					out.write( buffer, 0, bytes_read );
					// Flushes after every chunk so output appears as soon as it arrives, at the
					// cost of throughput.
					UIO.flush(out);
				}

				if( out2 != null ) {
					out2.write( buffer, 0, bytes_read );
					UIO.flush(out2);
				}

				/* Record number of bytes transferred */
				num_piped += bytes_read;

				if( !pipe_all ) {
					num_left -= bytes_read;
				}

				/* Sanity check on unintended pipe all. */
				if( pipe_all && is_byte_array_output && ( num_piped > SANITY_CHECK_MAX_BYTES ) ) {
					throw new IllegalArgumentException( "too many bytes added to ByteArrayOutputStream: " + num_piped ); // NoI18N
				}

			}
			while( pipe_all || ( num_left > 0 ) );
		} catch( final IOException ioe ) {
			// An I/O error ends the pipe early; the count returned covers only the bytes written
			// before the error.
			LOGGER.error( ioe );
		} finally {
			// The input is always closed but the outputs are only flushed, so the caller still
			// owns the outputs.
			UIO.close( in );
			UIO.flush( out );
			UIO.flush( out2 );
		}


		return num_piped;
	}

	//////////////////////////////////////////////////////////////////////////

	private final InputStream _in;
	private final OutputStream _out;
	private final OutputStream _out2;
}
