package com.garrolia.madn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import server.PromoServer;

/*
 * For the tests of the jobs that talk to the servers: their stand-in is up for the test class, and each test
 * starts MainActivity and waits for its Banners thread.
 */
public abstract class ServersUp
{
	MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception
	{
		PromoServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		PromoServer.stop();
	}

	@Before
	public void startActivity() throws Exception
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.banners.join();
	}
}
