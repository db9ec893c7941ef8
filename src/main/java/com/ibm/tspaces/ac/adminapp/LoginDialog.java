/*
 * Modal login dialog that collects the server, user and password. The OK button, Enter in the
 * password field and the root pane's default button all run doOK. doOK splits the server text into
 * host and port and hides the dialog. The caller then reads getHost, getPort, getUser and
 * getPassword. Cancel or closing the window ends the JVM through System.exit, so the caller never
 * resumes in that case.
 */
package com.ibm.tspaces.ac.adminapp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * LoginDialog -- modal dialog that asks for the server (host or host:port), the user
 * and the password. Cancel ends the program, as there is nothing to administer.
 */
public class LoginDialog extends JDialog
{
  private static final String TITLE = "Tuple Space Login";

  private JTextField _hostField = new JTextField(20);

  private JTextField _userField = new JTextField(20);

  private JPasswordField _passField = new JPasswordField(20);

  private String _host = "localhost";

  private int _port = -1;

  public LoginDialog(JFrame frame)
  {
    // Passing true makes the dialog modal, so setVisible(true) blocks the caller until doOK hides
    // the dialog.
    super(frame, TITLE, true);
    JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
    fields.add(new JLabel("Server (host[:port]):"));
    fields.add(_hostField);
    fields.add(new JLabel("User:"));
    fields.add(_userField);
    fields.add(new JLabel("Password:"));
    fields.add(_passField);
    JButton ok = new JButton(" OK ");
    JButton cancel = new JButton(" Cancel ");
    ok.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doOK();
      }
    });
    // Enter in the password field logs in.
    _passField.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doOK();
      }
    });
    cancel.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        System.exit(0);
      }
    });
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        System.exit(0);
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));
    buttons.add(ok);
    buttons.add(cancel);
    getContentPane().setLayout(new BorderLayout(10, 10));
    getContentPane().add("Center", fields);
    getContentPane().add("South", buttons);
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(frame);
  }

  /**
   * Fill in the fields.
   * 
   * @param host host or host:port
   */
  public void setLoginDefaults(String host, String user, String pass)
  {
    _hostField.setText(host);
    _userField.setText(user);
    _passField.setText(pass);
  }

  private void doOK()
  {
    String host = _hostField.getText().trim();
    // Splits at the last colon, and n > 0 requires some host text before it, so ":8080" stays
    // whole as the host. For example, "srv:8080" gives host "srv" and port 8080, while "srv:abc"
    // gives host "srv" and port -1.
    int n = host.lastIndexOf(':');
    // Reset on every OK, so a later login without a port does not keep an earlier one.
    _port = -1;
    if (n > 0) {
      try {
        _port = Integer.parseInt(host.substring(n + 1).trim());
      }
      catch (NumberFormatException nfe) {
        _port = -1;
      }
      host = host.substring(0, n);
    }
    // Empty text falls back to localhost, the same as the field's starting value.
    _host = host.length() > 0 ? host : "localhost";
    setVisible(false);
  }

  /** @return the host, without the port */
  public String getHost()
  {
    return _host;
  }

  /** @return the port, or -1 if none was given */
  public int getPort()
  {
    return _port;
  }

  public String getUser()
  {
    return _userField.getText().trim();
  }

  public String getPassword()
  {
    return new String(_passField.getPassword());
  }
}
