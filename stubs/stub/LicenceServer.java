// Stand-in for the game's licence server, which cannot be had: a local HTTP server on 127.0.0.1 that refuses every request.
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Started by the run harness and the tests; it sets the system property "licence.url" that
 * UrlConfig.licenseUrl() reads, so no run calls the address the game names.
 */
public final class LicenceServer
{
	private static HttpServer server;
	private static int requests;

	private LicenceServer()
	{
	}

	/**
	 * Starts the server once and returns its address.
	 */
	public static synchronized String start() throws IOException
	{
		if( server == null )
		{
			server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
			server.createContext( "/", new HttpHandler()
			{
				public void handle( HttpExchange exchange ) throws IOException
				{
					refuse( exchange );
				}
			} );
			server.start();
		}
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/regist.php";
		System.setProperty( "licence.url", url );
		return url;
	}

	public static synchronized void stop()
	{
		if( server != null )
		{
			server.stop( 0 );
			server = null;
		}
	}

	/**
	 * Number of requests answered (all refused).
	 */
	public static synchronized int getRequests()
	{
		return requests;
	}

	private static void refuse( HttpExchange exchange ) throws IOException
	{
		synchronized( LicenceServer.class )
		{
			requests++;
		}
		// Answers after a while, as a server far away would, then refuses.
		try
		{
			TimeUnit.MILLISECONDS.sleep( 1000 );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
		byte[] body = "NG\n".getBytes( "UTF-8" );
		exchange.sendResponseHeaders( 403, body.length );
		OutputStream out = exchange.getResponseBody();
		out.write( body );
		out.close();
	}
}
