/*
 * Stand-in for the servers goto.example (cross promotion) and adverts.example (own commercials), which
 * can't be had here: one small HTTP server on 127.0.0.1 port 80 that answers for both host names from
 * catalogue.txt (name, store URL, share in percent) and one PNG per app beside it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class PromoServer
{
	static final File DIR = new File("stubs/server");
	static HttpServer server;

	public static void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", PromoServer::answer);
		server.start();
	}

	public static void stop()
	{
		server.stop(0);
	}

	// Each app: { name, store URL, share in percent }
	static List<String[]> catalogue() throws IOException
	{
		List<String[]> apps = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DIR, "catalogue.txt").toPath()))
			if (!line.startsWith("#"))
				apps.add(line.split(" "));
		return apps;
	}

	static byte[] image(String name) throws IOException
	{
		return Files.readAllBytes(new File(DIR, name + ".png").toPath());
	}

	static void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		byte[] answer = null;

		for (String[] app : catalogue())
		{
			if (app[0].equals(name) && path.endsWith(".png"))
				answer = image(name);
			else if (app[0].equals(name) && path.startsWith("/go/"))
				answer = app[1].getBytes("UTF-8");
		}
		if (path.startsWith("/cross/") && !path.endsWith(".png"))
			answer = crossPage(name).getBytes("UTF-8");
		else if (path.equals("/adverts/index.php"))
			answer = adverts(body).getBytes("UTF-8");

		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		if (answer != null)
			out.write(answer);
		out.close();
	}

	// A banner for each other app, and a script that hands the app its images and their MD5s
	static String crossPage(String game) throws IOException
	{
		String banners = "", images = "";
		for (String[] app : catalogue())
		{
			if (!app[0].equals(game))
			{
				banners += "<a href=\"http://goto.example/go/" + app[0] + "\"><img src=\"banners/" + app[0] + ".png\"></a>\n";
				images += "(ORAZ)banners/" + app[0] + ".png(MD5)" + md5(image(app[0]));
			}
		}
		return "<html><body onload=\"location.href='banners://goto.example/cross/" + images + "'\">\n" + banners + "</body></html>\n";
	}

	// A record for each app but the asking program: (ORAZ)<percent>(IMG)<image URL>(LINK)<store URL>
	static String adverts(String body) throws IOException
	{
		String program = "", records = "";
		for (String pair : body.split("&"))
			if (pair.startsWith("program="))
				program = URLDecoder.decode(pair.substring(8), "UTF-8");
		for (String[] app : catalogue())
			if (!app[0].equals(program))
				records += "(ORAZ)" + app[2] + "(IMG)http://adverts.example/adverts/" + app[0] + ".png(LINK)" + app[1] + "\n";
		return records;
	}

	static String md5(byte[] data)
	{
		try
		{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
