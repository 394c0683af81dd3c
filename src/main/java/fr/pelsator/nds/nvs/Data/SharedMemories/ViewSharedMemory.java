/*
 * Keeps one registry of view controllers keyed by configuration id, reached through a lazily
 * created singleton that setInstance can replace. Callers add, look up, reload, restart, remove or
 * stop controllers by id. Most map changes run inside a synchronized block on configurationMutex,
 * then also try its lock for up to three seconds. The map is shared and returned live by getViews.
 */
package fr.pelsator.nds.nvs.Data.SharedMemories;

import fr.pelsator.nds.nvs.Controllers.ViewController;
import fr.pelsator.nds.nvs.Exception.ConfigurationNotExistException;

import java.sql.SQLException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewSharedMemory {
	private static final Logger _log = LoggerFactory.getLogger(ViewSharedMemory.class);
	private static ViewSharedMemory instance = null;
    public static void setInstance(ViewSharedMemory sm) { instance = sm; }
    public static ViewSharedMemory getInstance()  {         
        if (instance==null) instance = new ViewSharedMemory();
        return instance;
    }

	// contrôleurs de vue indexés par identifiant de configuration
	private final ConcurrentMap<Integer,ViewController> _configurations = new ConcurrentHashMap<Integer,ViewController>();

	// mutex permettant d'accéder à la configuration de manière thread safe
	private ReentrantLock configurationMutex = new ReentrantLock();
	
	/**
	 * Returns null without locking when the id is absent; otherwise the map read runs whether or
	 * not tryLock succeeds within 3 seconds.
	 */
	public ViewController getConfiguration(int id) throws InterruptedException {
		ViewController cc;
		if ( !_configurations.containsKey(id) )
			return null;
		else {
			synchronized( configurationMutex ) {
				cc = null;
				try {
					configurationMutex.tryLock(3,TimeUnit.SECONDS);
					cc = _configurations.get(id);
				} finally {
					// Unlocks only when tryLock succeeded, since unlocking an unheld ReentrantLock
					// throws IllegalMonitorStateException.
					if ( configurationMutex.isHeldByCurrentThread() )
						configurationMutex.unlock();
				}
				return cc;				
			}
		}
	}
	
	/**
	 * Gives callers the live map, so changes made through it bypass the mutex.
	 */
	public ConcurrentMap<Integer,ViewController> getViews() {
		return _configurations;
	}
	
	/**
	 * Builds and starts a controller only for a new id; the ViewController constructor can throw,
	 * in which case nothing is put.
	 */
	public boolean addConfiguration(int id) throws SQLException, ConfigurationNotExistException, InterruptedException {
		synchronized( configurationMutex ) {
			if ( !_configurations.containsKey(id) || _configurations.get(id) == null) {
				try {
					configurationMutex.tryLock(3,TimeUnit.SECONDS);
					_configurations.put(id,new ViewController(id));
					_configurations.get(id).start();
				} finally {
					if ( configurationMutex.isHeldByCurrentThread() )
						configurationMutex.unlock();
				}
			}
			// True whenever the id is mapped afterwards, so adding an existing id also returns
			// true.
			return _configurations.containsKey(id);
		}
	}
	
	public void removeConfiguration(int id) throws InterruptedException {
		synchronized( configurationMutex ) {
			try {
				configurationMutex.tryLock(3,TimeUnit.SECONDS);
				_configurations.remove(id);
			} finally {
				if ( configurationMutex.isHeldByCurrentThread() )
					configurationMutex.unlock();
			}
		}
	}
	
	public void stopAllViews() throws InterruptedException {
		synchronized( configurationMutex ) {
			try {
				configurationMutex.tryLock(3,TimeUnit.SECONDS);
				// Each controller is flagged inactive before the map is emptied, so later lookups
				// return null.
				for ( ViewController cc : _configurations.values() ) {
					System.out.println("Initiate stop view "+cc.getName());
					cc.setActive(false);
				}
				_configurations.clear();
			} finally {
				if ( configurationMutex.isHeldByCurrentThread() )
					configurationMutex.unlock();
			}
		}
	}

	public boolean reloadConfiguration(int id) throws InterruptedException {
		// Runs without the mutex and only flags the controller; false when the id has no
		// controller.
		if ( _configurations.get(id) != null ) {
			_configurations.get(id).setMarkToBeReloaded(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * join blocks the caller until the controller ends; its run() removes it from the map, and a
	 * new controller is started for the id.
	 */
	public boolean restartConfiguration(int id) throws InterruptedException {
		ViewController old = _configurations.get(id);
		if ( old != null ) {
			old.interrupt();
			old.join();
			try {
				// Builds and starts a fresh controller for the same id once the old thread has
				// ended; SQL and missing-configuration errors are logged and give false.
				return addConfiguration(id);
			} catch (SQLException | ConfigurationNotExistException e) {
				_log.error("Restart view {}", id, e);
				return false;
			}
		} else {
			return false;
		}
	}

	
}
