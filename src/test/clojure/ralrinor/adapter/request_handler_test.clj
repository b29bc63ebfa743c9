(ns ralrinor.adapter.request-handler-test
  (:require [clojure.test :refer [deftest is testing]]
            [ralrinor.instrumented-jetty :as ij])
  (:import (java.net InetSocketAddress)
           (org.eclipse.jetty.server Server)
           (org.eclipse.jetty.util.component ContainerLifeCycle LifeCycle$Listener)
           (ralrinor.adapter RequestHandler)))

;; Initialises RequestHandler, whose static block interns the Vars that these tests rebind.
(clojure.lang.RT/classForName "ralrinor.adapter.RequestHandler")

(defn- unbound [var] (clojure.lang.Var$Unbound. var))

(defn- handler [] (RequestHandler. {:handler identity}))

(defn- server-of [h] (doto (Server. (InetSocketAddress. "127.0.0.1" 0)) (.setHandler h)))

(defn- record
  "A function that adds its arguments after the handler, under name, to the atom seen, and returns
  result."
  [seen name result]
  (fn [_ & args] (swap! seen conj (into [name] args)) result))

(deftest construction
  (testing "without -init"
    (with-redefs [ij/-init (unbound #'ij/-init)]
      (is (thrown-with-msg? UnsupportedOperationException #"-init not defined" (handler)))))
  (testing "an -init result with fewer than two elements"
    (with-redefs [ij/-init (fn [_] [[]])]
      (is (thrown? IndexOutOfBoundsException (handler))))))

(deftest life-cycle
  (let [h (handler)
        server (server-of h)
        events (atom [])]
    (.addLifeCycleListener h (reify LifeCycle$Listener
                               (lifeCycleStarting [_ _])
                               (lifeCycleStarted [_ _] (swap! events conj :started))
                               (lifeCycleFailure [_ _ _])
                               (lifeCycleStopping [_ _])
                               (lifeCycleStopped [_ _] (swap! events conj :stopped))))
    (testing "Jetty's own"
      (is (.isStopped h))
      (.start server)
      (is (and (.isRunning h) (.isStarted h) (not (.isStopped h))))
      (is (= "STARTED" (.getState h)))
      (.stop server)
      (is (and (.isStopped h) (not (.isRunning h))))
      (is (= "STOPPED" (.getState h)))
      (is (= [:started :stopped] @events))))
  (testing "a bound -doStart runs instead of Jetty's start-up work"
    (let [h (handler)
          bean (ContainerLifeCycle.)
          server (server-of h)
          started (atom [])]
      (.addBean h bean true)
      (with-redefs [ij/-doStart (fn [this] (swap! started conj this))]
        (.start server)
        (try
          (is (= [h] @started))
          (is (.isStarted h))
          (is (not (.isStarted bean)))
          (finally (.stop server))))))
  (testing "a bound -isRunning answers instead of Jetty"
    (with-redefs [ij/-isRunning (constantly true)]
      (is (.isRunning (handler))))))

(deftest beans
  (testing "Jetty's own with nothing bound"
    (let [h (handler) bean (Object.)]
      (is (.addBean h bean))
      (is (.contains h bean))
      (is (= [bean] (vec (.getBeans h))))
      (is (= [bean] (vec (.getBeans h Object))))
      (is (.removeBean h bean))
      (is (not (.contains h bean)))))
  (let [seen (atom [])]
    (testing "addBean: the exact signature wins over the shared -addBean, which gets two or three arguments"
      (with-redefs [ij/-addBean (record seen :shared true)]
        (is (.addBean (handler) :a))
        (.addBean (handler) :b true)
        (.addBean (handler) :c false)
        (with-redefs [ij/-addBean-Object (record seen :object true)
                      ij/-addBean-Object-boolean (record seen :object-boolean true)]
          (.addBean (handler) :d)
          (.addBean (handler) :e true)))
      (is (= [[:shared :a] [:shared :b true] [:shared :c false] [:object :d] [:object-boolean :e true]]
             @seen))
      (with-redefs [ij/-addBean-Object (constantly nil)]
        (is (thrown? NullPointerException (.addBean (handler) :f)))))
    (testing "getBeans: the exact signature wins over the shared -getBeans"
      (reset! seen [])
      (with-redefs [ij/-getBeans (record seen :shared [])]
        (.getBeans (handler))
        (.getBeans (handler) String)
        (with-redefs [ij/-getBeans-void (record seen :void [])
                      ij/-getBeans-Class (record seen :class [])]
          (.getBeans (handler))
          (.getBeans (handler) String)))
      (is (= [[:shared] [:shared String] [:void] [:class String]] @seen)))))

(deftest dump
  (let [seen (atom [])
        h (handler)
        out (StringBuilder.)]
    (testing "the exact signature wins over the shared -dump"
      (with-redefs [ij/-dump (record seen :shared "shared")]
        (is (= "shared" (.dump h)))
        (.dump h out)
        (.dump h out "  ")
        (with-redefs [ij/-dump-void (record seen :void "void")
                      ij/-dump-Appendable (record seen :appendable nil)
                      ij/-dump-Appendable-String (record seen :appendable-string nil)]
          (is (= "void" (.dump h)))
          (.dump h out)
          (.dump h out "  ")))
      (is (= [[:shared] [:shared out] [:shared out "  "] [:void] [:appendable out]
              [:appendable-string out "  "]]
             @seen)))
    (testing "Jetty's own with nothing bound, and dumpBeans never takes the shared -dump"
      (reset! seen [])
      (is (re-find #"RequestHandler@" (.dump h)))
      (.dump h out)
      (.dump h out "  ")
      (is (re-find #"RequestHandler@.*\n.*RequestHandler@" (str out)))
      (with-redefs [ij/-dump (record seen :shared nil)]
        (.dumpBeans h out "" (into-array java.util.Collection [[:bean]])))
      (is (= [] @seen))
      (with-redefs [ij/-dumpBeans (record seen :dump-beans nil)]
        (.dumpBeans h out "" (into-array java.util.Collection [])))
      (is (= [:dump-beans] (map first @seen))))))

(deftest stop-timeout
  (let [h (handler) seen (atom [])
        default (.getStopTimeout h)]
    (with-redefs [ij/-setStopTimeout (record seen :set nil)]
      (.setStopTimeout h 1234))
    (is (= [[:set 1234]] @seen))
    (is (= default (.getStopTimeout h)))
    (with-redefs [ij/-getStopTimeout (constantly 2.9)]
      (is (= 2 (.getStopTimeout h))))))

(deftest identity-methods
  (let [h (handler)]
    (with-redefs [ij/-toString (constantly "a handler")
                  ij/-equals (fn [_ other] (= :same other))
                  ij/-hashCode (constantly 4294967297)]
      (is (= "a handler" (str h)))
      (is (.equals h :same))
      (is (not (.equals h h)))
      (is (= 1 (.hashCode h))))
    (is (thrown? CloneNotSupportedException (.clone h)))
    (with-redefs [ij/-clone (constantly :copy)]
      (is (= :copy (.clone h))))))
