/*
 * Runs an interactive console that stores and deletes token strings in a Redis cluster through the
 * Jedis cluster client. Each token is stored under a fresh random UUID key, so the stored value is
 * the only way to find a token again. Removing and listing therefore scan the keys of every node
 * the client reports, then read each value back through the cluster client. main reads
 * comma-separated commands from standard input until "Exit" is entered.
 */
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

public class RedisClusterManagerTool {
    private final JedisCluster jc;
    public RedisClusterManagerTool(String host, int port)
    {
        Set<HostAndPort> jedisClusterNodes = new HashSet<HostAndPort>();
        //Jedis Cluster will attempt to discover cluster nodes automatically
        jedisClusterNodes.add(new HostAndPort(host, port));
        jc = new JedisCluster(jedisClusterNodes);
    }

    public void addToken(String user,String token)
    {
        // A new UUID key is made on each call, so logging in twice with the same token stores two
        // entries.
        jc.set(UUID.randomUUID().toString(), token);
    }

    public void removeToken(String user,String token)
    {
        Map<String, JedisPool> clusterNodes = jc.getClusterNodes();
        Iterator<JedisPool> poolIterator = clusterNodes.values().iterator();
        while (poolIterator.hasNext()) {
            JedisPool jedisPool = poolIterator.next();
            Jedis jedis = jedisPool.getResource();
            // KEYS only returns the keys held by this one node; walking every pool is what lets
            // the scan reach keys spread across the cluster.
            Set<String> keys = jedis.keys("*");
            // give the connection back to the node pool
            jedis.close();
            Iterator<String> it = keys.iterator() ;
            while(it.hasNext()){
                String key = it.next();
                // The value is fetched through the cluster client, which sends the request to the
                // node that owns the key's slot rather than to the node being scanned.
                String value = jc.get(key);
                System.out.println(key + "|" + value);
                // Only exact matches are deleted, but every key holding the token is removed, so
                // duplicates from repeated logins all go.
                if(value.compareTo(token)==0)
                {
                    System.out.println("delete key-value" + key + "|" + value);
                    jc.del(key);
                }
            }
        }
    }

    public void getAllTokens()
    {
        Map<String, JedisPool> clusterNodes = jc.getClusterNodes();
        Iterator<JedisPool> poolIterator = clusterNodes.values().iterator();
        while (poolIterator.hasNext()) {
            JedisPool jedisPool = poolIterator.next();
            Jedis jedis = jedisPool.getResource();
            Set<String> keys = jedis.keys("*");
            // give the connection back to the node pool
            jedis.close();
            Iterator<String> it = keys.iterator() ;
            while(it.hasNext()){
                String key = it.next();
                String value = jc.get(key);
                System.out.println(key + "|" + value);
            }
        }
    }

    public static void main(String[] args) {
        // args[0] is the seed host and args[1] the seed port, parsed as a decimal integer.
        RedisClusterManagerTool redisManager = new RedisClusterManagerTool(args[0],Integer.parseInt(args[1]));
        Scanner sc= new Scanner(System.in);
        boolean notExit = true;
        do {
            System.out.println("Enter a command :");
            System.out.println("Login : Login,chief,token1");
            System.out.println("Logout : Logout,chief,token1");
            System.out.println("Get All Tokens : All");
            String str = sc.nextLine();
            // "Logout,chief,token1" splits into ["Logout","chief","token1"], so options[1] is the
            // user and options[2] the token; an unrecognised first word just shows the prompt
            // again.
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
}
