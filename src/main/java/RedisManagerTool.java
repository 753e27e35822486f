/*
 * Manages token strings on a single Redis server through a connection pool built by
 * buildPoolConfig. One Jedis connection is borrowed lazily on first use and kept in a field, and
 * every later call reuses it. Tokens are stored under random UUID keys and found again only by
 * scanning all keys and comparing values. main prints usage when given fewer than two arguments
 * and runs the interactive command loop when given exactly two. A third argument instead selects a
 * one-shot connection test, whose result is the exit status, or a single listing of all tokens.
 */
import java.time.Duration;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisManagerTool {

    private JedisPool jedisPool = null ;
    /**
     * Borrowed lazily and then held; each public method checks for null first, so any of them can
     * be the first call.
     */
    private Jedis jedis = null;

    public RedisManagerTool(String host,int port)
    {
        jedisPool = new JedisPool(buildPoolConfig(),host,port);
    }
    /**
     * Allows up to 128 idle connections and keeps at least 16. Connections are validated on
     * borrow, on return and while idle. Every 30 s (30000 ms) the evictor checks 3 idle
     * connections and removes any idle longer than 60 s. When the pool is exhausted, borrowers
     * wait instead of failing at once.
     */
    private JedisPoolConfig buildPoolConfig() {
        final JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxIdle(128);
        poolConfig.setMinIdle(16);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setMinEvictableIdleTimeMillis(Duration.ofSeconds(60).toMillis());
        poolConfig.setTimeBetweenEvictionRunsMillis(Duration.ofSeconds(30).toMillis());
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);
        return poolConfig;
    }

    public void addToken(String user,String token)
    {
        if(jedis==null)
        {
            jedis = jedisPool.getResource();
        }
        jedis.set(UUID.randomUUID().toString(),token);
    }

    public void removeToken(String user,String token)
    {
        if(jedis==null)
        {
            jedis = jedisPool.getResource();
        }
        // KEYS lists every key in the connection's current database, not just token keys.
        Set<String> keys = jedis.keys("*");
        Iterator<String> it = keys.iterator() ;
        while(it.hasNext()){
            String key = it.next();
            String value = jedis.get(key);
            System.out.println(key + "|" + value);
            // Each key whose value equals the token exactly is deleted, so duplicate logins are
            // all removed.
            if(value.compareTo(token)==0)
            {
                System.out.println("delete key-value" + key + "|" + value);
                jedis.del(key);
            }
        }
    }

    public void getAllTokens()
    {
        if(jedis==null)
        {
            jedis = jedisPool.getResource();
        }
        Set<String> keys = jedis.keys("*");
        Iterator<String> it = keys.iterator() ;
        while(it.hasNext()){
            String key = it.next();
            String value = jedis.get(key);
            System.out.println(key + "|" + value);
        }
    }

    /**
     * Reuses or borrows the shared connection, opens it and reports whether it is connected. A
     * JedisConnectionException raised while borrowing or connecting is printed and turned into
     * false.
     */
    public boolean connect() {
        boolean isConnected = false;
        try {
            if (jedis == null) {
                jedis = jedisPool.getResource();
            }
            jedis.connect();
            isConnected = jedis.isConnected();

        } catch (JedisConnectionException ex) {
            System.out.println("Connection Exception :" + ex.getMessage());
            isConnected = false;
        }
        return isConnected;
    }

    public static void main(String[] args) {
        // With fewer than two arguments there is no host and port, so only the help text is
        // printed.
        if(args.length<2) {
            StringBuilder helpBuilder = new StringBuilder("RedisManagerTool\n");
            helpBuilder.append("Usage");
            helpBuilder.append("\tRedisManagerTool [hostname] [port]\t\t\t\t\tUse Tool command line (Login, Logout, All)\n");
            helpBuilder.append("\t\tLogin \t- Add a token in redis server\n");
            helpBuilder.append("\t\tLogout \t- Remove a token in redis server\n");
            helpBuilder.append("\t\tAll \t- Get all tokens in redis server\n");
            helpBuilder.append("\tRedisManagerTool [hostname] [port] [--connect||-c]\tConnection Test\n");
            helpBuilder.append("\tRedisManagerTool [hostname] [port] [--all||-a]\t\tGet All Tokens\n");
            System.out.println(helpBuilder.toString());
        }
        else
        {
            RedisManagerTool redisManager = new RedisManagerTool(args[0],Integer.parseInt(args[1]));
            if(args.length==2){
                Scanner sc= new Scanner(System.in);
                boolean notExit = true;
                do {
                System.out.println("Enter a command :");
                System.out.println("Login : Login,chief,token1");
                System.out.println("Logout : Logout,chief,token1");
                System.out.println("Get All Tokens : All");
                String str = sc.nextLine();
                // "Login,chief,token1" becomes ["Login","chief","token1"]; an unrecognised first
                // word just shows the prompt again.
                String options[] = str.split(",");
                if(options[0].compareTo("Login")==0)
                {
                    redisManager.addToken(options[1],options[2]);
                }
                else if(options[0].compareTo("Logout")==0)
                {
                    redisManager.removeToken(options[1],options[2]);
                }
                else if(options[0].compareTo("All")==0)
                {
                    redisManager.getAllTokens();
                }
                else if(options[0].compareTo("Exit")==0)
                {
                    notExit = false;
                }

                }while(notExit);

                sc.close();
            }
            else
            if (args.length > 2 && args[2]!=null) {
                // Both the long and the short form are accepted; a third argument matching neither
                // option ends the program without doing anything.
                if(args[2].compareTo("--connect")==0||args[2].compareTo("-c")==0){
                    if(redisManager.connect()) {
                        System.out.println("Redis Server with hostname: " + args[0] + " and port: " + Integer.parseInt(args[1]) + " is started");
                        // The exit status carries the result, 0 when connected and 1 when not, so
                        // scripts can test it.
                        System.exit(0);
                    }
                    else
                    {
                        System.out.println("Redis Server with hostname: " + args[0] + " and port: " + Integer.parseInt(args[1]) + " is not started");
                        System.exit(1);
                    }
                }
                else if(args[2].compareTo("--all")==0||args[2].compareTo("-a")==0)
                {
                    System.out.println("Redis Server with hostname: " + args[0] + " and port: "+ Integer.parseInt(args[1]) +" get tokens" );
                    redisManager.getAllTokens();
                }

            }

        }
    }
}
