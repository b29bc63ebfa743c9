/*
 * Acts as a Jetty handler whose overridden methods each forward to a Clojure function in the
 * ralrinor.instrumented-jetty namespace, reached through the static Vars below. When a Var is
 * unbound or holds nil, the method falls back to the AbstractHandler implementation; the
 * constructor and handle have no fallback and throw instead. Class initialisation interns the Vars
 * and then loads the namespace so its definitions can bind them. The constructor calls -init with
 * the options map and keeps the second element of the result in handler. For some overloads
 * (addBean, getBeans, dump), the method tries an arity-specific Var before a shared one, so a
 * single multi-arity Clojure function can serve several overloads.
 */
package ralrinor.adapter;

import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Var;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.component.Container;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * An adapter for {@link org.eclipse.jetty.server.handler.AbstractHandler}
 */
public class RequestHandler extends AbstractHandler {

  /**
   * Every function is looked up through these Vars each time a method runs, so redefining a
   * function in ralrinor.instrumented-jetty changes this class's behaviour without rebuilding it.
   * Static fields and the static block run in textual order: these Vars are interned, unbound,
   * before the namespace load below binds them.
   */
  private static final Var initVar = Var.internPrivate("ralrinor.instrumented-jetty", "-init");

  private static final Var stopVar = Var.internPrivate("ralrinor.instrumented-jetty", "-stop");

  private static final Var addLifeCycleListenerVar = Var.internPrivate("ralrinor.instrumented-jetty", "-addLifeCycleListener");

  private static final Var isStoppedVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isStopped");

  private static final Var setStopTimeoutVar = Var.internPrivate("ralrinor.instrumented-jetty", "-setStopTimeout");

  private static final Var handleVar = Var.internPrivate("ralrinor.instrumented-jetty", "-handle");

  private static final Var updateBeanVar = Var.internPrivate("ralrinor.instrumented-jetty", "-updateBean");

  private static final Var addManagedVar = Var.internPrivate("ralrinor.instrumented-jetty", "-addManaged");

  private static final Var removeEventListenerVar = Var.internPrivate("ralrinor.instrumented-jetty", "-removeEventListener");

  private static final Var getServerVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getServer");

  private static final Var containsVar = Var.internPrivate("ralrinor.instrumented-jetty", "-contains");

  private static final Var dumpThisVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dumpThis");

  private static final Var setBeansVar = Var.internPrivate("ralrinor.instrumented-jetty", "-setBeans");

  private static final Var removeBeanVar = Var.internPrivate("ralrinor.instrumented-jetty", "-removeBean");

  private static final Var toStringVar = Var.internPrivate("ralrinor.instrumented-jetty", "-toString");

  private static final Var doStopVar = Var.internPrivate("ralrinor.instrumented-jetty", "-doStop");

  private static final Var getBeansVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getBeans");

  private static final Var getStateVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getState");

  private static final Var addBeanVar = Var.internPrivate("ralrinor.instrumented-jetty", "-addBean");

  private static final Var destroyVar = Var.internPrivate("ralrinor.instrumented-jetty", "-destroy");

  private static final Var getStopTimeoutVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getStopTimeout");

  private static final Var isStoppingVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isStopping");

  private static final Var isStartedVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isStarted");

  private static final Var startVar = Var.internPrivate("ralrinor.instrumented-jetty", "-start");

  private static final Var updateBeansVar = Var.internPrivate("ralrinor.instrumented-jetty", "-updateBeans");

  private static final Var dumpVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dump");

  private static final Var dumpBeansVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dumpBeans");

  private static final Var isStartingVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isStarting");

  private static final Var setServerVar = Var.internPrivate("ralrinor.instrumented-jetty", "-setServer");

  private static final Var cloneVar = Var.internPrivate("ralrinor.instrumented-jetty", "-clone");

  private static final Var isRunningVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isRunning");

  private static final Var manageVar = Var.internPrivate("ralrinor.instrumented-jetty", "-manage");

  private static final Var hashCodeVar = Var.internPrivate("ralrinor.instrumented-jetty", "-hashCode");

  private static final Var isManagedVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isManaged");

  private static final Var removeLifeCycleListenerVar = Var.internPrivate("ralrinor.instrumented-jetty", "-removeLifeCycleListener");

  private static final Var removeBeansVar = Var.internPrivate("ralrinor.instrumented-jetty", "-removeBeans");

  private static final Var doStartVar = Var.internPrivate("ralrinor.instrumented-jetty", "-doStart");

  private static final Var addEventListenerVar = Var.internPrivate("ralrinor.instrumented-jetty", "-addEventListener");

  private static final Var isFailedVar = Var.internPrivate("ralrinor.instrumented-jetty", "-isFailed");

  private static final Var dumpStdErrVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dumpStdErr");

  private static final Var equalsVar = Var.internPrivate("ralrinor.instrumented-jetty", "-equals");

  private static final Var unmanageVar = Var.internPrivate("ralrinor.instrumented-jetty", "-unmanage");

  private static final Var getBeanVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getBean");

  /**
   * The suffixed names in this group are checked before their unsuffixed counterparts (-getBeans,
   * -addBean, -dump), so one overload can be redefined without also taking over its siblings.
   */
  private static final Var getBeansVoidVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getBeans-void");

  private static final Var getBeansClassVar = Var.internPrivate("ralrinor.instrumented-jetty", "-getBeans-Class");

  private static final Var addBeanObjectVar = Var.internPrivate("ralrinor.instrumented-jetty", "-addBean-Object");

  private static final Var addBeanObjectBooleanVar = Var.internPrivate("ralrinor.instrumented-jetty", "-addBean-Object-boolean");

  private static final Var dumpVoidVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dump-void");

  private static final Var dumpAppendableVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dump-Appendable");

  private static final Var dumpAppendableStringVar = Var.internPrivate("ralrinor.instrumented-jetty", "-dump-Appendable-String");

  static {
    // Runs once, when the class initialises and after every Var above already exists.
    // clojure.core/load takes a classpath resource path without its extension, so this reads the
    // namespace source or its compiled class from the classpath root; the underscore is the
    // file-name form of the hyphenated namespace. If loading throws, class initialisation fails
    // and no instance can be made.
    RT.var("clojure.core", "load").invoke("/ralrinor/instrumented_jetty");
  }

  /**
   * State returned by the -init function (second element of its result).
   */
  public final Object handler;

  /**
   * The no-argument super() runs first, so the AbstractHandler state is already initialised when
   * -init runs. -init receives only the options map and not this, so it cannot reach the instance
   * being built.
   */
  public RequestHandler(Map options) {
    super();

    // An unbound Var and a Var bound to nil are treated alike here: both leave init null and reach
    // the exception below. Every override uses the same test before choosing between the Clojure
    // function and the superclass.
    Object init = (initVar.isBound() ? initVar.get() : null);
    if (init == null) {
      throw new UnsupportedOperationException("ralrinor.instrumented-jetty/-init not defined");
    }
    // The result must be indexable by RT.nth with at least two elements, for example a vector [[]
    // state]; a shorter result makes nth throw and the constructor fails.
    Object result = ((IFn) init).invoke(options);
    // first element holds the superclass constructor arguments
    RT.nth(result, 0);

    // Set exactly once per instance and exposed read-only, so Clojure functions that receive this
    // can reach their per-instance state through this field.
    handler = RT.nth(result, 1);
  }

    @Override
    public void dumpBeans(Appendable out, String indent, Collection[] collections) throws IOException {
        // The collections array is passed through to the Clojure function unchanged, along with
        // out and indent.
        Object fn = (dumpBeansVar.isBound() ? dumpBeansVar.get() : null);
        if (fn != null) {
            ((IFn) fn).invoke(this, out, indent, collections);
        } else {
            super.dumpBeans(out, indent, collections);
        }
    }

  @Override
  public boolean equals(Object obj) {
    Object fn = (equalsVar.isBound() ? equalsVar.get() : null);
    if (fn != null) {
      // The (Boolean) cast unboxes the function's result, so returning nil throws
      // NullPointerException and returning a non-Boolean throws ClassCastException. The same rule
      // applies to every boolean-returning override below.
      return (Boolean)((IFn) fn).invoke(this, obj);
    } else {
        return super.equals(obj);
    }
  }

  @Override
  public void addManaged(LifeCycle lifecycle) {
    Object fn = (addManagedVar.isBound() ? addManagedVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, lifecycle);
    } else {
        super.addManaged(lifecycle);
    }
  }

  @Override
  public boolean isStarted() {
    Object fn = (isStartedVar.isBound() ? isStartedVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this);
    } else {
        return super.isStarted();
    }
  }

  @Override
  public boolean contains(Object bean) {
    Object fn = (containsVar.isBound() ? containsVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this, bean);
    } else {
        return super.contains(bean);
    }
  }

    @Override
    public String dump() {
        // Looks up -dump-void first and then -dump. The shared -dump receives only this here but
        // (this, out) from dump(Appendable) and (this, out, indent) from dump(Appendable, String),
        // so a single -dump function needs those three arities.
        Object fn = (dumpVoidVar.isBound() ? dumpVoidVar.get() : null);
        if (fn == null) {
            fn = (dumpVar.isBound() ? dumpVar.get() : null);
            if (fn == null) {
                return super.dump();
            }
        }
        // The (String) cast means the function must return a string or nil; nil passes the cast
        // and becomes the result of dump().
        return (String)((IFn) fn).invoke(this);
    }

  @Override
  public boolean removeBean(Object bean) {
    Object fn = (removeBeanVar.isBound() ? removeBeanVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this, bean);
    } else {
        return super.removeBean(bean);
    }
  }

  @Override
  public Object getBean(Class clazz) {
    Object fn = (getBeanVar.isBound() ? getBeanVar.get() : null);
    if (fn != null) {
      return ((IFn) fn).invoke(this, clazz);
    } else {
        return super.getBean(clazz);
    }
  }

  @Override
  public void setStopTimeout(long stopTimeout) {
    Object fn = (setStopTimeoutVar.isBound() ? setStopTimeoutVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, Numbers.num(stopTimeout));
    } else {
        super.setStopTimeout(stopTimeout);
    }
  }

  @Override
  public void setServer(Server server) {
    Object fn = (setServerVar.isBound() ? setServerVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, server);
    } else {
        super.setServer(server);
    }
  }

    @Override
    public boolean addBean(Object bean) {
        // Looks up -addBean-Object before -addBean. A shared -addBean is called with (this, bean)
        // here and with (this, bean, managed) from the two-argument overload, so it must support
        // both arities.
        Object fn = (addBeanObjectVar.isBound() ? addBeanObjectVar.get() : null);
        if (fn == null) {
            fn = (addBeanVar.isBound() ? addBeanVar.get() : null);
            if (fn == null) {
                return super.addBean(bean);
            }
        }
        return (Boolean)((IFn) fn).invoke(this, bean);
    }

  @Override
  public void destroy() {
    Object fn = (destroyVar.isBound() ? destroyVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this);
    } else {
        super.destroy();
    }
  }

  @Override
  public Server getServer() {
    Object fn = (getServerVar.isBound() ? getServerVar.get() : null);
    if (fn != null) {
      // The cast requires the function to return a Server or nil; any other value throws
      // ClassCastException.
      return (Server)((IFn) fn).invoke(this);
    } else {
        return super.getServer();
    }
  }

  @Override
  public void doStart() throws Exception {
    Object fn = (doStartVar.isBound() ? doStartVar.get() : null);
    // Replacing doStart replaces the superclass start-up logic entirely; the Clojure function is
    // called instead of super.doStart(), not in addition to it.
    if (fn != null) {
      ((IFn) fn).invoke(this);
    } else {
        super.doStart();
    }
  }

  @Override
  public void removeEventListener(Container.Listener listener) {
    Object fn = (removeEventListenerVar.isBound() ? removeEventListenerVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, listener);
    } else {
        super.removeEventListener(listener);
    }
  }

  @Override
  public void start(LifeCycle lifecycle) throws Exception {
    Object fn = (startVar.isBound() ? startVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, lifecycle);
    } else {
        super.start(lifecycle);
    }
  }

  @Override
  public void unmanage(Object bean) {
    Object fn = (unmanageVar.isBound() ? unmanageVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, bean);
    } else {
        super.unmanage(bean);
    }
  }

  @Override
  public boolean isRunning() {
    Object fn = (isRunningVar.isBound() ? isRunningVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this);
    } else {
        return super.isRunning();
    }
  }

  @Override
  public void removeLifeCycleListener(LifeCycle.Listener listener) {
    Object fn = (removeLifeCycleListenerVar.isBound() ? removeLifeCycleListenerVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, listener);
    } else {
        super.removeLifeCycleListener(listener);
    }
  }

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {
    // Unlike the other overrides, this has no superclass fallback, so every request through this
    // handler fails while -handle is unbound or nil. The function's return value is discarded; any
    // effect on the exchange must come from the function acting on baseRequest, request or
    // response.
    Object fn = (handleVar.isBound() ? handleVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, target, baseRequest, request, response);
    } else {
        throw new UnsupportedOperationException("ralrinor.instrumented-jetty/-handle not defined");
    }
  }

  @Override
  public void manage(Object bean) {
    Object fn = (manageVar.isBound() ? manageVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, bean);
    } else {
        super.manage(bean);
    }
  }

  @Override
  public void setBeans(Collection beans) {
    Object fn = (setBeansVar.isBound() ? setBeansVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, beans);
    } else {
        super.setBeans(beans);
    }
  }

    @Override
    public void updateBeans(Object[] oldBeans, Object[] newBeans) {
        Object fn = (updateBeansVar.isBound() ? updateBeansVar.get() : null);
        if (fn != null) {
            ((IFn) fn).invoke(this, oldBeans, newBeans);
        } else {
            super.updateBeans(oldBeans, newBeans);
        }
    }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Object fn = (cloneVar.isBound() ? cloneVar.get() : null);
    if (fn != null) {
      // Whatever the function returns is passed back as the clone, with no check that it is a
      // RequestHandler.
      return ((IFn) fn).invoke(this);
    } else {
        return super.clone();
    }
  }

  @Override
  public void stop(LifeCycle lifecycle) throws Exception {
    // The lifecycle argument, not this handler, is the component being stopped; the function
    // receives both.
    Object fn = (stopVar.isBound() ? stopVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, lifecycle);
    } else {
        super.stop(lifecycle);
    }
  }

  @Override
  public void removeBeans() {
    Object fn = (removeBeansVar.isBound() ? removeBeansVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this);
    } else {
        super.removeBeans();
    }
  }

  @Override
  public long getStopTimeout() {
    Object fn = (getStopTimeoutVar.isBound() ? getStopTimeoutVar.get() : null);
    if (fn != null) {
      // Accepts any Number and narrows it with longValue, so a Clojure Long 5000 yields 5000 and a
      // Double 1.5 yields 1. A nil result throws NullPointerException.
      return ((Number)((IFn) fn).invoke(this)).longValue();
    } else {
        return super.getStopTimeout();
    }
  }

  @Override
  public void dumpStdErr() {
    Object fn = (dumpStdErrVar.isBound() ? dumpStdErrVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this);
    } else {
        super.dumpStdErr();
    }
  }

    @Override
    public Collection getBeans() {
        // Looks up -getBeans-void first and then -getBeans. The shared -getBeans receives (this)
        // here and (this, clazz) from getBeans(Class), so it must accept both arities.
        Object fn = (getBeansVoidVar.isBound() ? getBeansVoidVar.get() : null);
        if (fn == null) {
            fn = (getBeansVar.isBound() ? getBeansVar.get() : null);
            if (fn == null) {
                return super.getBeans();
            }
        }
        return (Collection)((IFn) fn).invoke(this);
    }

  @Override
  public String getState() {
    Object fn = (getStateVar.isBound() ? getStateVar.get() : null);
    if (fn != null) {
      return (String)((IFn) fn).invoke(this);
    } else {
        return super.getState();
    }
  }

  @Override
  public void dump(Appendable out) throws IOException {
    // The dump result, if any, is ignored because this overload returns void; only output written
    // to out has an effect.
    Object fn = (dumpAppendableVar.isBound() ? dumpAppendableVar.get() : null);
    if (fn == null) {
      fn = (dumpVar.isBound() ? dumpVar.get() : null);
      if (fn == null) {
          super.dump(out);
          return;
      }
    }
    ((IFn) fn).invoke(this, out);
  }

  @Override
  public String toString() {
    // Consulted every time the handler is printed or logged, so a failing -toString function makes
    // those calls throw.
    Object fn = (toStringVar.isBound() ? toStringVar.get() : null);
    if (fn != null) {
      return (String)((IFn) fn).invoke(this);
    } else {
        return super.toString();
    }
  }

  @Override
  public boolean isFailed() {
    Object fn = (isFailedVar.isBound() ? isFailedVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this);
    } else {
        return super.isFailed();
    }
  }

    @Override
    public boolean addBean(Object bean, boolean managed) {
        Object fn = (addBeanObjectBooleanVar.isBound() ? addBeanObjectBooleanVar.get() : null);
        if (fn == null) {
            fn = (addBeanVar.isBound() ? addBeanVar.get() : null);
            if (fn == null) {
                return super.addBean(bean, managed);
            }
        }
        // The primitive managed flag is boxed to Boolean.TRUE or Boolean.FALSE so the Clojure
        // function receives a boolean object as its third argument after this and bean.
        return (Boolean)((IFn) fn).invoke(this, bean, managed ? Boolean.TRUE : Boolean.FALSE);
    }

  @Override
  public void addLifeCycleListener(LifeCycle.Listener listener) {
    Object fn = (addLifeCycleListenerVar.isBound() ? addLifeCycleListenerVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, listener);
    } else {
        super.addLifeCycleListener(listener);
    }
  }

  @Override
  public void dumpThis(Appendable out) throws IOException {
    // Only this handler's own line of a dump passes through here; dumpBeans and the dump overloads
    // are routed through their own Vars.
    Object fn = (dumpThisVar.isBound() ? dumpThisVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, out);
    } else {
        super.dumpThis(out);
    }
  }

  @Override
  public boolean isStopping() {
    Object fn = (isStoppingVar.isBound() ? isStoppingVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this);
    } else {
        return super.isStopping();
    }
  }

  @Override
  public void addEventListener(Container.Listener listener) {
    Object fn = (addEventListenerVar.isBound() ? addEventListenerVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, listener);
    } else {
        super.addEventListener(listener);
    }
  }

  @Override
  public boolean isStopped() {
    // Like the other lifecycle queries, a defined function fully replaces the superclass answer,
    // so the Clojure side must keep isStopped consistent with its isRunning, isStarted and similar
    // functions.
    Object fn = (isStoppedVar.isBound() ? isStoppedVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this);
    } else {
        return super.isStopped();
    }
  }

  @Override
  public boolean isManaged(Object bean) {
    Object fn = (isManagedVar.isBound() ? isManagedVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this, bean);
    } else {
        return super.isManaged(bean);
    }
  }

  @Override
  public boolean isStarting() {
    Object fn = (isStartingVar.isBound() ? isStartingVar.get() : null);
    if (fn != null) {
      return (Boolean)((IFn) fn).invoke(this);
    } else {
        return super.isStarting();
    }
  }

  @Override
  public void doStop() throws Exception {
    Object fn = (doStopVar.isBound() ? doStopVar.get() : null);
    // As with doStart, a defined function runs instead of super.doStop(), so superclass stop
    // behaviour is skipped unless the function reproduces it.
    if (fn != null) {
      ((IFn) fn).invoke(this);
    } else {
        super.doStop();
    }
  }

    @Override
    public Collection getBeans(Class clazz) {
        // Looks up -getBeans-Class before -getBeans. The cast requires a java.util.Collection or
        // nil; a Clojure vector or list passes, while a lazy sequence fails the cast.
        Object fn = (getBeansClassVar.isBound() ? getBeansClassVar.get() : null);
        if (fn == null) {
            fn = (getBeansVar.isBound() ? getBeansVar.get() : null);
            if (fn == null) {
                return super.getBeans(clazz);
            }
        }
        return (Collection)((IFn) fn).invoke(this, clazz);
    }

  @Override
  public void dump(Appendable out, String indent) throws IOException {
    // Looks up -dump-Appendable-String first and then -dump, which here is called with three
    // arguments: this, out and indent.
    Object fn = (dumpAppendableStringVar.isBound() ? dumpAppendableStringVar.get() : null);
    if (fn == null) {
      fn = (dumpVar.isBound() ? dumpVar.get() : null);
      if (fn == null) {
          super.dump(out, indent);
          return;
      }
    }
    ((IFn) fn).invoke(this, out, indent);
  }

  @Override
  public int hashCode() {
    Object fn = (hashCodeVar.isBound() ? hashCodeVar.get() : null);
    if (fn != null) {
      // Narrows the function's Number with intValue, so a Long beyond the int range wraps:
      // 4294967297 (2^32 + 1) yields 1. Together with equals, this lets the Clojure side define
      // equality, and the two functions must agree for hash-based collections holding handlers.
      return ((Number)((IFn) fn).invoke(this)).intValue();
    } else {
        return super.hashCode();
    }
  }

  @Override
  public void updateBean(Object oldBean, Object newBean) {
    // Both beans are passed as given, old first, after this; the function must accept three
    // arguments.
    Object fn = (updateBeanVar.isBound() ? updateBeanVar.get() : null);
    if (fn != null) {
      ((IFn) fn).invoke(this, oldBean, newBean);
    } else {
        super.updateBean(oldBean, newBean);
    }
  }
}
